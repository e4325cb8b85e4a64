/*
 * Holds one session's identity and settings, plus mutable state: progress text, the last result,
 * last-sent times for each data type, the work period and an active flag. The state that other
 * threads read is volatile or kept in a concurrent map, so a check can update it while the app
 * reads. stop only clears the flag, and whatever polls isActive decides what follows.
 * denyByGenericReason builds a local DENIED result and, when asked, hands it with a ClientInfo to
 * the ClientSideDenySender.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import tech.solnovia.currentTimestamp
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.JurisdictionArea
import tech.solnovia.dto.SystemInfo
import tech.solnovia.uuid
import unnamed.appVersionFull

/**
 * One app session against the check server at [host]: who checks, where, and what the checks gave.
 */
class Session(
    val host: String,
    val clientKey: String,
    val userId: String,
    private val environment: Environment,
    private val clientSideDenySender: ClientSideDenySender,
    private val area: JurisdictionArea?,
    val synchronousCheckerEnabled: Boolean,
    val clientBrand: String? = null,
    val customData: Map<String, String>? = null,
    val webClientVersion: String? = null,
    val originalKey: String = clientKey,
    val id: String = uuid(),
) {
    companion object : KLogging() {
        const val GENERIC_DENY_CODE = 5000
        private const val WORK_ROUNDS_PER_CHECK = 6
    }

    val serialNumber: String get() = environment.serialNumber()
    /**
     * Taken once at construction from the wall clock, not from the checker's injected clock.
     */
    val startTimestamp = currentTimestamp
    val metricCollector = MetricCollector()
    /**
     * A type with no entry reads as 0 through lastSent.
     */
    private val lastSentTimes = ConcurrentHashMap<CollectedDataType, Long>()
    /**
     * Zero until actualizeWorkFrequency is first called.
     */
    private var workPeriod = Duration.ZERO

    @Volatile
    private var active = true

    @Volatile
    var progress = ""
        private set

    @Volatile
    var checkResult: CheckResult? = null
        private set

    fun toSystemInfo() = SystemInfo(System.getProperty("os.name"), System.getProperty("os.version"), appVersionFull)

    fun jurisdictionArea() = area

    fun lastSent(type: CollectedDataType) = lastSentTimes[type] ?: 0L

    fun lastSent(type: CollectedDataType, time: Long) {
        lastSentTimes[type] = time
    }

    fun isActive() = active

    fun stop() {
        active = false
    }

    fun updateProgress(text: String) {
        progress = text
        logger.v { text }
    }

    fun updateCheckResult(result: CheckResult) {
        checkResult = result
    }

    // Data is collected several times between two checks, e.g. every 10 s for a 60 s interval.
    fun actualizeWorkFrequency(interval: Int) {
        // Integer division in seconds: 90 gives 15 s, and any interval under six seconds gives a
        // zero period.
        workPeriod = (interval / WORK_ROUNDS_PER_CHECK).seconds
    }

    fun workPeriod() = workPeriod

    /**
     * A DENIED made here when the server gave no result; with [submit] it is also sent to the server.
     */
    fun denyByGenericReason(submit: Boolean, message: String): CheckResult {
        // The requestId is a fresh UUID, and the ClientInfo below reuses it, so the stored deny
        // and the server's record share one id.
        val result = CheckResult(
            status = CheckResponseStatus.DENIED,
            requestId = uuid(),
            errors = listOf(CheckResponseError(GENERIC_DENY_CODE, message)),
            nextCheckInterval = 0,
            nextCheckType = CheckRequestType.FORCE,
        )
        // Either way the result is returned but not saved as checkResult; only updateCheckResult
        // does that.
        if (submit) {
            // clientId is the session id; checkType, phase and checkRequestID stay null, and a
            // null customData is sent as an empty map.
            val clientInfo = ClientInfo(
                clientId = id,
                requestId = result.requestId,
                userId = userId,
                serialNumber = serialNumber,
                systemInfo = toSystemInfo(),
                deviceInfo = environment.getDeviceInfo(),
                clientBrand = clientBrand,
                customData = customData.orEmpty(),
                jurisdictionArea = area,
            )
            clientSideDenySender.submit(ClientSideDeny(clientKey, MissingResultRequest(clientInfo, result), host))
        }
        return result
    }
}
