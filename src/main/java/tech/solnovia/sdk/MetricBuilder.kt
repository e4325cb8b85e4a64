/*
 * MetricBuilder gathers the timings of one check attempt, and MetricCollector those of the whole
 * session. build joins the attempt's list, with the passed list appended after it, into one
 * MetricRequest. Start and finish calls must pair in order: a finish without its start measures
 * from 0 and so records the raw clock value. MetricBuilder has no locking, while MetricCollector
 * locks both of its methods.
 */
package tech.solnovia.sdk

import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.Metric
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.MetricType

/** Times the steps of one check attempt, on the clock that the checker is given. */
class MetricBuilder(private val currentTimeMillis: () -> Long) {
    private val metrics = mutableListOf<Metric>()
    private var initForceStarted = 0L
    private var forceResultStarted = 0L

    fun initForceStart() {
        initForceStarted = currentTimeMillis()
    }

    fun initForceFinish() = add(MetricType.INIT_FORCE_TIME, currentTimeMillis() - initForceStarted)

    fun forceResultStart() {
        forceResultStarted = currentTimeMillis()
    }

    // One measurement for each poll.
    fun forceResultFinish() = add(MetricType.FORCE_RESULT_TIME, currentTimeMillis() - forceResultStarted)

    fun merge(metrics: List<Metric>) {
        this.metrics += metrics
    }

    /**
     * Adds the session age only when a start is given, e.g. start 1000 and clock 4500 record 3500.
     */
    fun finish(sessionStart: Long?) {
        sessionStart?.let { add(MetricType.TIME_FROM_SESSION_START, currentTimeMillis() - it) }
    }

    fun build(requestId: String, clientInfo: ClientInfo, metrics: List<Metric>) =
        MetricRequest(requestId, clientInfo, this.metrics + metrics)

    private fun add(type: MetricType, value: Long) {
        metrics += Metric(type, value)
    }
}

/** The session's measurements, handed over to the next metric request. */
class MetricCollector {
    private val metrics = mutableListOf<Metric>()

    @Synchronized
    fun addMeasurement(type: MetricType, value: Long) {
        metrics += Metric(type, value)
    }

    @Synchronized
    fun retrieve(): List<Metric> = metrics.toList().also { metrics.clear() }
}
