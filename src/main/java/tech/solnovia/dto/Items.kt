/*
 * Serializable records of what the device collects: GPS fixes, Wi-Fi and cell readings with signal
 * level, and a device marker, each stamped with its time, plus the collection errors of one data
 * type.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable
import tech.solnovia.sdk.CollectedDataType

@Serializable
data class GpsItem(val latitude: Double, val longitude: Double, val timestamp: Long)

@Serializable
data class WiFiItem(val bssid: String, val level: Int, val timestamp: Long)

@Serializable
data class CellItem(val cellId: String, val level: Int, val timestamp: Long)

@Serializable
data class DeviceItem(val timestamp: Long)

@Serializable
data class DataCollectionErrors(val type: CollectedDataType, val errors: List<String>)
