/*
 * Serializable answers of the check server. CheckStatus is the body of both sync-check and check.
 * toResult copies it into the app's CheckResult, renaming updateLat and updateLng to latitude and
 * longitude and dropping debugInfo. The force flow answers first with InitForceResponse and then,
 * on each poll, with ForceCheckStatusResponse, whose data is absent until the job has a result.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable
import tech.solnovia.sdk.CheckResponseError
import tech.solnovia.sdk.CheckResponseStatus
import tech.solnovia.sdk.CheckResult

/**
 * errors, requestId, status, nextCheckInterval, nextCheckType and debugInfo have no defaults, so
 * each must appear in the JSON; debugInfo may be null but cannot be left out, or decoding throws a
 * missing-field error.
 */
@Serializable
data class CheckStatus(
    val errors: List<CheckResponseError>,
    val requestId: String,
    val status: CheckResponseStatus,
    val nextCheckInterval: Int,
    val nextCheckType: CheckRequestType,
    val debugInfo: DebugInfo?,
    val jwt: String? = null,
    val userId: String? = null,
    val clientId: String? = null,
    val country: String? = null,
    val state: String? = null,
    val updateLat: Double? = null,
    val updateLng: Double? = null,
) {
    fun toResult() = CheckResult(
        status = status,
        requestId = requestId,
        errors = errors,
        nextCheckInterval = nextCheckInterval,
        nextCheckType = nextCheckType,
        jwt = jwt,
        userId = userId,
        clientId = clientId,
        country = country,
        state = state,
        latitude = updateLat,
        longitude = updateLng,
    )
}

@Serializable
data class DebugInfo(val message: String? = null)

/** The answer of initForce: the job to poll, or no job and the reason. */
@Serializable
data class InitForceResponse(val jobId: String? = null, val debugInfo: DebugInfo = DebugInfo())

/** The answer of forceResult; with a jwt, its identity and location fields replace those of [data]. */
@Serializable
data class ForceCheckStatusResponse(
    val jobStatus: ForceCheckStatus,
    val data: CheckStatus? = null,
    val jwt: String? = null,
    val userId: String? = null,
    val clientId: String? = null,
    val country: String? = null,
    val state: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val debugInfo: DebugInfo? = null,
)
