/*
 * Serializable request bodies for the check server. A synchronous check sends a full CheckContext
 * and the collected item sets. The legacy check and force init calls send only a ClientInfo, and
 * force result adds the job id. ClientInfo's last four fields default to null, so a request made
 * outside a check, such as the deny that Session builds, can leave them out. With kotlinx
 * defaults, fields left at their default values are not written to the JSON.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class CheckContext(
    val type: CheckRequestType,
    val mode: Mode,
    val checkFor: String,
    val clientVersion: String,
    val platform: String,
    val areaId: String?,
    val appId: String,
    val clientBrand: String?,
    val userId: String,
    val sessionId: String,
    val checkId: String,
    val deviceId: String,
    val webClientVersion: String?,
    val customData: Map<String, String>?,
)

/**
 * Sets drop duplicates, and data classes are equal when every field matches, e.g. two identical
 * fixes stamped the same millisecond are sent once.
 */
@Serializable
data class LocationCheckRequest(
    val context: CheckContext,
    val gpsItems: Set<GpsItem>,
    val wifiItems: Set<WiFiItem>,
    val cellsItems: Set<CellItem>,
    val deviceItem: DeviceItem,
    val errors: List<DataCollectionErrors>,
)

@Serializable
data class CommonRequest(val clientInfo: ClientInfo)

@Serializable
data class ForceCheckStatusRequest(val jobId: String, val clientInfo: ClientInfo)

@Serializable
data class ClientInfo(
    val clientId: String,
    val requestId: String,
    val userId: String,
    val serialNumber: String,
    val systemInfo: SystemInfo,
    val deviceInfo: DeviceInfo,
    val clientBrand: String?,
    val customData: Map<String, String>,
    val checkType: CheckRequestType? = null,
    val phase: CheckPhase? = null,
    val checkRequestID: String? = null,
    val jurisdictionArea: JurisdictionArea? = null,
)

@Serializable
data class SystemInfo(val os: String, val osVersion: String, val sdkVersion: String)

@Serializable
data class DeviceInfo(val arch: String, val processors: Int)

@Serializable
data class JurisdictionArea(val id: String)
