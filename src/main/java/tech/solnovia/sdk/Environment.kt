/*
 * The device id serves as the serial number. Device info reads the JVM's os.arch property and its
 * available processor count on every call.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.DeviceInfo

/** The device that the checks run on, and the data collected from it. */
class Environment(private val deviceId: String, val platform: String = "jvm") {
    val collectedData = CollectedData()

    fun serialNumber() = deviceId

    fun getDeviceInfo() = DeviceInfo(System.getProperty("os.arch"), Runtime.getRuntime().availableProcessors())
}
