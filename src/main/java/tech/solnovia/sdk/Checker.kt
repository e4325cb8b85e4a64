/*
 * Runs a location check for a session and turns the server's answer into a CheckResult, sending
 * timing metrics along the way. check picks one of two paths by session.synchronousCheckerEnabled.
 * syncCheck collects device, Wi-Fi, cell and GPS data into one LocationCheckRequest and makes a
 * single call. legacyCheck makes repeated attempts under a deadline, using either a plain check
 * call or the job-and-poll flow in sendForceRequest. On success both paths store the result and
 * work frequency on the session; when no answer arrives they fall back to a local deny through
 * denyByGenericReason, while cancellation is rethrown and never counted as a failed attempt.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.solnovia.currentTimestamp
import tech.solnovia.dto.CheckContext
import tech.solnovia.dto.CheckPhase
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.ForceCheckStatus
import tech.solnovia.dto.ForceCheckStatusRequest
import tech.solnovia.dto.LocationCheckRequest
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.MetricType
import tech.solnovia.dto.Mode
import tech.solnovia.uuid
import unnamed.appVersionFull

/**
 * currentTimeMillis drives every deadline and metric builder, delayWrapper performs every wait
 * between attempts and polls, and apiInteractionContext is the coroutine context in which every
 * XpointApi call is made. suitableJADuration yields an optional duration keyed by
 * session.originalKey and clientBrand; null means no jurisdiction-area measurement is recorded.
 */
class Checker (
    private val xpointApi: XpointApi,
    private val environment: Environment,
    private val metricChannel: Channel<MetricRequest>,
    private val currentTimeMillis: () -> Long,
    private val delayWrapper: suspend (Duration) -> Unit = { delay(it) },
    private val apiInteractionContext: CoroutineContext,
    private val suitableJADuration: (key: String, clientBrand: String?) -> Duration?,
) {
    companion object : KLogging() {
        /**
         * Attempt cap for legacy checks that are not first checks; a first check gets exactly one
         * attempt.
         */
        private const val MAX_CHECK_TOTAL_COUNT = 5
        /**
         * 300000 ms overall budget for a legacy check, which may be pulled earlier by the server's
         * next check interval.
         */
        private val MAX_CHECK_WAIT_TIME_LIMIT = 5.minutes.inWholeMilliseconds
        /**
         * 200000 ms polling budget for one force job; divided by FORCE_SLEEP_INTERVAL it also
         * gives the poll count of 200.
         */
        private val FORCE_MAX_WAIT_INTERVAL = 200.seconds.inWholeMilliseconds
        private val FORCE_SLEEP_INTERVAL = 1.seconds
        /**
         * Waits before each legacy attempt unless ignoreDelay is set: 2 s for INTERVAL checks, 1 s
         * for every other type.
         */
        private val WAIT_BEFORE_FORCE_CHECK_INTERVAL = 1.seconds
        private val WAIT_BEFORE_INTERVAL_CHECK = 2.seconds
    }

    // Builds the base ClientInfo from session and environment; syncCheck then copies it to add
    // checkType, phase and jurisdictionArea. A null customData is sent as an empty value.
    private fun Session.clientInfo(checkRequestID: String) = ClientInfo(
        clientId = id,
        requestId = checkRequestID,
        userId = userId,
        serialNumber = environment.serialNumber(),
        systemInfo = toSystemInfo(),
        deviceInfo = environment.getDeviceInfo(),
        clientBrand = clientBrand,
        customData = customData.orEmpty(),
    )

    // Stamps each given data type with currentTimestamp as its last-sent time; only syncCheck
    // calls it, and only after a successful request.
    private fun Session.updateLastSentTime(vararg types: CollectedDataType) {
        for (type in types) {
            lastSent(type, currentTimestamp)
        }
    }

    // ignoreDelay and isFirstCheck are passed through unchanged, so their meaning depends on the
    // path chosen here.
    suspend fun check(
        session: Session,
        requestType: CheckRequestType,
        ignoreDelay: Boolean,
        isFirstCheck: Boolean,
        verifyDataSync: suspend (Session, Boolean) -> Unit,
    ): CheckResult? {
        return if (session.synchronousCheckerEnabled) {
            syncCheck(session, requestType, ignoreDelay, isFirstCheck, verifyDataSync)
        } else {
            legacyCheck(session, requestType, ignoreDelay, isFirstCheck, verifyDataSync)
        }
    }

    private suspend fun syncCheck(
        session: Session,
        requestType: CheckRequestType,
        ignoreDelay: Boolean,
        isFirstCheck: Boolean,
        syncDeviceData: suspend (Session, Boolean) -> Unit,
    ): CheckResult? {
        logger.v { "Running $requestType check" }
        // One builder per sync check; it is merged with the session's collected metrics and
        // finished only after a successful response.
        val builder = MetricBuilder(currentTimeMillis)

        val checkRequestId = uuid()
        // A blank area id is sent as null rather than as an empty string.
        val jurisdictionAreaId = session.jurisdictionArea()?.id?.takeUnless { it.isBlank() }
        // The presence of a web client version alone switches the context to VERIFY mode.
        val mode = if (session.webClientVersion != null) Mode.VERIFY else Mode.SDK
        val context = CheckContext(
            type = requestType,
            mode = mode,
            checkFor = requestType.getLicense(),
            clientVersion = appVersionFull,
            platform = environment.platform,
            areaId = jurisdictionAreaId,
            appId = session.clientKey,
            clientBrand = session.clientBrand,
            userId = session.userId,
            sessionId = session.id,
            checkId = checkRequestId,
            deviceId = environment.serialNumber(),
            webClientVersion = session.webClientVersion,
            customData = session.customData,
        )

        logger.v { "Collecting data" }

        // Runs before the four collectedData reads below, so anything it stores is included in
        // this request.
        syncDeviceData(session, isFirstCheck)

        val deviceItem = environment.collectedData.getDeviceItems(session)
        val wifiItems = environment.collectedData.getWireless(session)
        val cellItems = environment.collectedData.getCells(session)
        val gpsItems = environment.collectedData.getGPS(session)

        logger.v { "Making request" }
        // listOfNotNull keeps only the sources that reported errors; device item errors are not
        // part of this list.
        val errors = listOfNotNull(gpsItems.errors, wifiItems.errors, cellItems.errors)
        // items.last() throws if the device list is empty, and since this happens before
        // runCatching the exception leaves syncCheck instead of becoming a local deny.
        val request = LocationCheckRequest(
            context = context,
            gpsItems = gpsItems.items,
            wifiItems = wifiItems.items,
            cellsItems = cellItems.items,
            deviceItem = deviceItem.items.last(),
            errors = errors,
        )

        // Perform network checkRequest
        val checkResponse = withContext(apiInteractionContext) {
            // measureTimedValue pairs the response with the call's elapsed time; onFailure
            // rethrows CancellationException so cancelling the caller still propagates, while
            // every other failure stays inside the Result.
            runCatching {
                measureTimedValue { xpointApi.syncCheck(session, request) }
                    .let { it.value to it.duration }
            }.onFailure { if (it is CancellationException) throw it }
        }

        // Any failure of the request but cancellation, including timing, becomes a local deny.
        // Session state and last-sent times are left unchanged.
        if (checkResponse.isFailure) {
            logger.v { "Request failed - generating local deny" }
            return session.denyByGenericReason(true, message = "Check request failed")
        }

        logger.v { "Updating session" }
        // checkDuration is the measured network time, recorded below as SYNC_CHECK_TIME in
        // milliseconds.
        val (checkStatus, checkDuration) = checkResponse.getOrThrow()
        // Work frequency is adjusted from the server's next interval before the result is stored
        // on the session.
        session.actualizeWorkFrequency(checkStatus.nextCheckInterval)
        session.updateCheckResult(checkStatus)
        // All four data types are marked as sent together, because one request carried all of
        // them.
        session.updateLastSentTime(
            CollectedDataType.GPS,
            CollectedDataType.WIFI,
            CollectedDataType.CELL,
            CollectedDataType.DEVICE
        )
        session.metricCollector.addMeasurement(
            MetricType.SYNC_CHECK_TIME,
            checkDuration.inWholeMilliseconds
        )
        // Recorded only when the supplier returns a duration for this key and brand.
        suitableJADuration(session.originalKey, session.clientBrand)?.let {
            session.metricCollector.addMeasurement(
                MetricType.JURISDICTION_AREA_CHECK_TIME,
                it.inWholeMilliseconds
            )
        }

        logger.v { "Preparing metrics" }
        // Prepare metrics
        val clientInfo = session.clientInfo(checkRequestId).copy(
            checkType = requestType,
            phase = CheckPhase.INITIAL,
            jurisdictionArea = session.jurisdictionArea(),
        )
        // Collector metrics are merged before finishing; the session start timestamp is passed
        // only for first-check request types, otherwise null.
        builder.merge(session.metricCollector.retrieve())
        builder.finish(session.startTimestamp.takeIf { requestType.isFirstCheck() })

        // Send metrics
        metricChannel.send(builder.build(checkRequestId, clientInfo, emptyList()))

        return checkStatus
    }

    private suspend fun legacyCheck(
        session: Session,
        requestType: CheckRequestType,
        ignoreDelay: Boolean,
        isFirstCheck: Boolean,
        verifyDataSync: suspend (Session, Boolean) -> Unit,
    ): CheckResult? {
        // Monotonic mark used only for the final duration log.
        val mark = TimeSource.Monotonic.markNow()
        logger.d { "Checking (${requestType.name})..." }
        var checkResponse: CheckStatus? = null
        session.updateProgress("Start checking...")
        var lastException: Exception? = null
        // Deadline for the whole retry loop; it is checked after every attempt and can be moved
        // earlier by a non-allowed response.
        var maxTimestamp = currentTimeMillis() + MAX_CHECK_WAIT_TIME_LIMIT
        val maxCount = if (isFirstCheck) 1 else MAX_CHECK_TOTAL_COUNT
        // Request id of the first attempt, reused by the rechecks
        var firstCheckRequestId: String? = null
        // Each pass is one attempt; the loop ends early on an ALLOWED result, a null status, an
        // inactive session or the deadline.
        for (i in 0 until maxCount) {
            // Checked before each attempt so a stopped session ends the check with null and no
            // deny.
            if (!session.isActive()) {
                logger.w("Stopping the check since session is inactive 1")
                return null
            }

            val builder = MetricBuilder(currentTimeMillis)
            val checkProgressBase = "Attempting to connect"
            logger.v { "Try ${i + 1} from $maxCount" }
            try {
                session.updateProgress("$checkProgressBase; collecting device information")
                // The data sync is told whether this is a force check type.
                verifyDataSync(session, requestType.isForceCheck())

                // Rechecked because the data sync can suspend and the session may stop meanwhile.
                if (!session.isActive()) {
                    logger.w("Stopping the check since session is inactive 2")
                    return null
                }

                if (!ignoreDelay) {
                    if (requestType == CheckRequestType.INTERVAL) {
                        delayWrapper(WAIT_BEFORE_INTERVAL_CHECK)
                    } else {
                        delayWrapper(WAIT_BEFORE_FORCE_CHECK_INTERVAL)
                    }
                }

                // Each attempt gets a fresh request id, but checkRequestID always carries the
                // first attempt's id: attempt 1 with id A is INITIAL with A, attempt 2 with id B
                // is RECHECK with requestId B and checkRequestID A.
                val checkRequestID = uuid()
                val checkPhase =
                    if (firstCheckRequestId != null) CheckPhase.RECHECK else CheckPhase.INITIAL
                val clientInfo = ClientInfo(
                    clientId = session.id,
                    requestId = checkRequestID,
                    userId = session.userId,
                    serialNumber = session.serialNumber,
                    systemInfo = session.toSystemInfo(),
                    deviceInfo = environment.getDeviceInfo(),
                    clientBrand = session.clientBrand,
                    customData = session.customData.orEmpty(),
                    checkType = requestType,
                    phase = checkPhase,
                    checkRequestID = firstCheckRequestId ?: checkRequestID,
                    jurisdictionArea = session.jurisdictionArea(),
                )
                if (firstCheckRequestId == null) {
                    firstCheckRequestId = checkRequestID
                }

                // Non-force types use the plain check on the first attempt or right after an
                // exception; force types, and a non-force retry after a non-allowed answer, go
                // through sendForceRequest. For example an INTERVAL check denied on attempt 1 uses
                // the force flow on attempt 2.
                val responseStatus =
                    if (!requestType.isForceCheck() && (i == 0 || lastException != null)) {
                        session.updateProgress("$checkProgressBase; communicating with")
                        withContext(apiInteractionContext) {
                            xpointApi.check(session, CommonRequest(clientInfo))
                        }
                    } else {
                        withContext(apiInteractionContext) {
                            sendForceRequest(session, clientInfo, checkProgressBase, builder)
                        }
                    }

                // Metrics are finished and sent for every completed request, even when the status
                // is null; only WAGERING_START passes the session start timestamp.
                builder.finish(
                    if (requestType == CheckRequestType.WAGERING_START) session.startTimestamp else null
                )
                suitableJADuration(session.originalKey, session.clientBrand)?.let {
                    session.metricCollector.addMeasurement(
                        MetricType.JURISDICTION_AREA_CHECK_TIME,
                        it.inWholeMilliseconds
                    )
                }
                metricChannel.send(
                    builder.build(checkRequestID, clientInfo, session.metricCollector.retrieve())
                )

                // A null status ends the whole check with null and no deny; sendForceRequest
                // returns null when the session becomes inactive while polling.
                if (responseStatus == null) {
                    return null
                }
                session.actualizeWorkFrequency(responseStatus.nextCheckInterval)
                // An ALLOWED answer is stored and returned at once; any other status is kept and
                // retried.
                if (responseStatus.status == CheckResponseStatus.ALLOWED) {
                    val result = responseStatus.toResult()
                    session.updateCheckResult(result)
                    return result
                }

                // Stop retrying early enough before the next scheduled check
                val nextCheckTimestamp =
                    currentTimeMillis() + responseStatus.nextCheckInterval.seconds.inWholeMilliseconds
                // Example: with nextCheckInterval 60 and workPeriod 5 s, nextCheckTimestamp is
                // now+60000; if that is before the deadline, the deadline becomes now+50000,
                // leaving two work periods before the next scheduled check.
                if (nextCheckTimestamp < maxTimestamp) {
                    maxTimestamp = nextCheckTimestamp - session.workPeriod().inWholeMilliseconds * 2
                }

                // The latest non-allowed answer is kept for use after the loop, and clearing
                // lastException makes the next non-force attempt use the force flow.
                checkResponse = responseStatus
                lastException = null
            } catch (e: Exception) {
                // A cancelled caller ends the check; it is no failed attempt.
                if (e is CancellationException) throw e
                // A recorded exception makes the next non-force attempt go back to the plain check
                // call.
                lastException = e
                logger.w(e) { "Exception on check location: ${e.message}, will to retry" }
            }
            // Checked after failed attempts too, so retries stop once the deadline passes even if
            // attempts remain.
            if (currentTimeMillis() >= maxTimestamp) {
                break
            }
        }

        var checkResult: CheckResult? = null
        session.updateProgress("Check done")
        // A kept non-allowed answer becomes the result as it is; a local deny is made only when no
        // answer arrived at all.
        if (checkResponse != null) {
            // green code path
            val dto = Json.encodeToString<CheckStatus>(checkResponse)
            logger.d("Next check ${checkResponse.nextCheckType} in ${checkResponse.nextCheckInterval} sec, check result: $dto")
            checkResult = checkResponse.toResult()
            session.updateCheckResult(checkResult)
        } else {
            // result is not received
            val timeout = currentTimeMillis() >= maxTimestamp
            // The placeholder Error is only for the log; it is not thrown.
            val exception = lastException ?: Error("Unknown error")
            val message = "No result after ${if (timeout) "timeout" else "$maxCount attempt(s)"}"
            logger.w(message, exception)
            checkResult = session.denyByGenericReason(true, message = message)
        }

        val duration = mark.elapsedNow()
        logger.d { "Done check (${requestType.name}) in ${duration.inWholeSeconds} seconds" }
        return checkResult
    }

    // Starts a force job with initForce, then polls forceResult about once per second until the
    // job completes or fails, the session stops, or the 200 s budget or 200 polls run out. It
    // returns null for an inactive session and throws when no result comes, which legacyCheck
    // treats as a failed attempt.
    private suspend fun sendForceRequest(
        session: Session,
        clientInfo: ClientInfo,
        checkProgressBase: String,
        metricBuilder: MetricBuilder,
    ): CheckStatus? {
        val mark = currentTimeMillis()
        val maxTimestamp = mark + FORCE_MAX_WAIT_INTERVAL
        session.updateProgress("$checkProgressBase; sending verification information")
        metricBuilder.initForceStart()
        val initForceResponse = xpointApi.initForce(session, CommonRequest(clientInfo))
        metricBuilder.initForceFinish()
        // A response without a job id throws with the server's debug message; this happens outside
        // the polling loop, so there is no retry here.
        val jobId = initForceResponse.jobId
            ?: throw RuntimeException(initForceResponse.debugInfo.message)

        var lastException: Exception? = null
        // 200000 / 1000 gives 200 polls.
        val maxCount = (FORCE_MAX_WAIT_INTERVAL / FORCE_SLEEP_INTERVAL.inWholeMilliseconds).toInt()
        for (i in 0 until maxCount) {
            try {
                // Session activity is checked before the wait, after it and after the response, so
                // a stopped session returns null at any of these points.
                if (!session.isActive()) {
                    return null
                }
                session.updateProgress("$checkProgressBase; waiting for verification result")
                // The first poll is sent without waiting; each later one waits
                // FORCE_SLEEP_INTERVAL first.
                if (i != 0) {
                    delayWrapper(FORCE_SLEEP_INTERVAL)
                }

                if (!session.isActive()) {
                    return null
                }
                session.updateProgress("$checkProgressBase; sending recheck request")
                val statusRequest = ForceCheckStatusRequest(jobId, clientInfo)
                metricBuilder.forceResultStart()
                val statusResponse = xpointApi.forceResult(session, statusRequest)
                metricBuilder.forceResultFinish()
                if (!session.isActive()) {
                    return null
                }

                when (statusResponse.jobStatus) {
                    ForceCheckStatus.FAILED -> {
                        // A failed job becomes a local DENIED status with error 4000 and type
                        // FORCE, returned instead of thrown, so legacyCheck handles it like any
                        // non-allowed answer.
                        return CheckStatus(
                            listOf(
                                CheckResponseError(
                                    4000,
                                    "The service is temporarily overloaded. Please try again later"
                                )
                            ),
                            clientInfo.requestId,
                            CheckResponseStatus.DENIED,
                            0,
                            CheckRequestType.FORCE,
                            statusResponse.debugInfo,
                        )
                    }

                    ForceCheckStatus.COMPLETED -> {
                        val time = currentTimeMillis() - mark
                        // COMPLETED without data throws inside the try, so it is logged and
                        // polling continues until the deadline or poll count.
                        val data = statusResponse.data ?: run {
                            logger.w { "Done with NO DATA" }
                            throw RuntimeException("status is COMPLETED by data is null in $time")
                        }
                        logger.d { "Done with ${data.status} in ${time.milliseconds.inWholeSeconds}" }
                        val jwt = statusResponse.jwt
                        // When a JWT is present, it and the identity and location fields from the
                        // status response replace those in the returned data; without one the data
                        // is returned unchanged.
                        if (jwt != null) {
                            return data.copy(
                                jwt = jwt,
                                userId = statusResponse.userId,
                                clientId = statusResponse.clientId,
                                country = statusResponse.country,
                                state = statusResponse.state,
                                updateLat = statusResponse.latitude,
                                updateLng = statusResponse.longitude,
                            )
                        }
                        return data
                    }

                    else -> {}
                }
            } catch (e: Exception) {
                // Cancellation propagates; any other error is remembered as the cause for the
                // final exception and polling continues.
                if (e is CancellationException) throw e
                logger.w { "Exception on receive force result: $e, will to retry" }
                lastException = e
            }
            // The deadline is checked after every poll, including failed ones; the last error is
            // attached as the cause.
            if (currentTimeMillis() >= maxTimestamp) {
                logger.w("  failed by timestamp")
                throw RuntimeException(
                    "Can't get info after $FORCE_MAX_WAIT_INTERVAL",
                    lastException
                )
            }
        }
        // Reached only when all polls finished without a result, without an error and before the
        // deadline.
        logger.w("  failed by retry count")
        throw RuntimeException(
            "Can't get info after $maxCount attempts",
            lastException
        )
    }
}
