/*
 * Builds per-kind views of collected data for a check request, each pairing the items with a
 * summary of collection errors. The WiFi, cell and GPS slices read from the session's last-sent
 * mark for their type. Their errors are listed once when the slice is built, while their items are
 * read from the repository again on each access.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.CellItem
import tech.solnovia.dto.DataCollectionErrors
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.WiFiItem

/** Collected items of one kind for a check request, with the errors met collecting them. */
interface CollectedDataSlice<T> {
    val items: Set<T>
    /**
     * Null means no errors were recorded for this kind.
     */
    val errors: DataCollectionErrors?
}

// Only the latest device item is reported.
fun CollectedData.getDeviceItems(session: Session) = object : CollectedDataSlice<DeviceItem> {
    override val items: Set<DeviceItem>
        get() = deviceItemsRepo.getItems(0).orEmpty()
            .sortedBy { it.timestamp }.takeLast(1).toSet()

    override val errors: DataCollectionErrors
        get() = DataCollectionErrors(CollectedDataType.DEVICE, emptyList())
}

fun CollectedData.getWireless(session: Session): CollectedDataSlice<WiFiItem> {
    val lastSent = session.lastSent(CollectedDataType.WIFI)
    // Copied to a list when the slice is built, so errors recorded later are not in this slice.
    val errors = wiFiItemsRepo.getErrors(lastSent).toList()
    val errorSummary = DataCollectionErrors(CollectedDataType.WIFI, errors)
    return object : CollectedDataSlice<WiFiItem> {
        override val items: Set<WiFiItem>
            get() = wiFiItemsRepo.getItems(lastSent).orEmpty()

        override val errors: DataCollectionErrors?
            get() = if (errors.isEmpty()) null else errorSummary
    }
}

fun CollectedData.getCells(session: Session): CollectedDataSlice<CellItem> {
    val lastSent = session.lastSent(CollectedDataType.CELL)
    val errors = cellItemsRepo.getErrors(lastSent).toList()
    val errorSummary = DataCollectionErrors(CollectedDataType.CELL, errors)
    return object : CollectedDataSlice<CellItem> {
        override val items: Set<CellItem>
            get() = cellItemsRepo.getItems(lastSent).orEmpty()

        override val errors: DataCollectionErrors?
            get() {
                return if (errors.isEmpty()) null else errorSummary
            }
    }
}

fun CollectedData.getGPS(session: Session): CollectedDataSlice<GpsItem> {
    val lastSent = session.lastSent(CollectedDataType.GPS)
    val errors = gpsItemsRepo.getErrors(lastSent).toList()
    val errorSummary = DataCollectionErrors(CollectedDataType.GPS, errors)
    return object : CollectedDataSlice<GpsItem> {
        override val items: Set<GpsItem>
            get() = gpsItemsRepo.getItems(lastSent).orEmpty()

        override val errors: DataCollectionErrors?
            get() = if (errors.isEmpty()) null else errorSummary
    }
}
