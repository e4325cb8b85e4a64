/*
 * Buffers for data collected on the device: one CollectedDataRepo for each data type, each keeping
 * items and timestamped error messages in copy-on-write lists, so collectors can add while a check
 * reads. Reads never remove anything. A reader passes a time and gets only entries stamped after
 * it.
 */
package tech.solnovia.sdk

import java.util.concurrent.CopyOnWriteArrayList
import tech.solnovia.currentTimestamp
import tech.solnovia.dto.CellItem
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.WiFiItem

enum class CollectedDataType { GPS, WIFI, CELL, DEVICE }

/** Items of one kind and the errors met collecting them, each read by the time it was taken. */
class CollectedDataRepo<T>(private val timestamp: (T) -> Long) {
    private val items = CopyOnWriteArrayList<T>()
    private val errors = CopyOnWriteArrayList<Pair<Long, String>>()

    fun add(item: T) {
        items += item
    }

    fun addError(message: String) {
        errors += currentTimestamp to message
    }

    /**
     * The bound is strict, e.g. since 1000 keeps an item stamped 1001 but not one stamped 1000;
     * equal items collapse into one in the set.
     */
    fun getItems(since: Long): Set<T> = items.filter { timestamp(it) > since }.toSet()

    fun getErrors(since: Long): List<String> = errors.filter { it.first > since }.map { it.second }
}

/** What the app has collected on the device, kept until it is read for a check. */
class CollectedData {
    val deviceItemsRepo = CollectedDataRepo(DeviceItem::timestamp)
    val wiFiItemsRepo = CollectedDataRepo(WiFiItem::timestamp)
    val cellItemsRepo = CollectedDataRepo(CellItem::timestamp)
    val gpsItemsRepo = CollectedDataRepo(GpsItem::timestamp)
}
