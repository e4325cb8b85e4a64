/*
 * A timed measurement, and a batch of them sent with the client's details.
 */
package tech.solnovia.dto

import kotlinx.serialization.Serializable

@Serializable
data class Metric(val type: MetricType, val value: Long)

@Serializable
data class MetricRequest(val requestId: String, val clientInfo: ClientInfo, val metrics: List<Metric>)
