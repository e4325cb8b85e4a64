/*
 * The outcome types the app sees: an ALLOWED or DENIED status, coded errors, and CheckResult,
 * which also gives the interval and type of the next check and carries identity and position
 * fields when the server sends them.
 */
package tech.solnovia.sdk

import kotlinx.serialization.Serializable
import tech.solnovia.dto.CheckRequestType

enum class CheckResponseStatus { ALLOWED, DENIED }

@Serializable
data class CheckResponseError(val code: Int, val message: String)

/** What the app gets back from a check. */
@Serializable
data class CheckResult(
    val status: CheckResponseStatus,
    val requestId: String,
    val errors: List<CheckResponseError>,
    val nextCheckInterval: Int,
    val nextCheckType: CheckRequestType,
    val jwt: String? = null,
    val userId: String? = null,
    val clientId: String? = null,
    val country: String? = null,
    val state: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
