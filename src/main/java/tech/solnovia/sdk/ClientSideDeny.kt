package tech.solnovia.sdk

import kotlinx.serialization.Serializable
import tech.solnovia.dto.ClientInfo

/** A deny made on the device, with where and as whom to send it, so that it can wait on disk. */
@Serializable
data class ClientSideDeny(val clientKey: String, val request: MissingResultRequest, val host: String)

/** The deny and the client it was made for, as the server receives it. */
@Serializable
data class MissingResultRequest(val clientInfo: ClientInfo, val result: CheckResult)
