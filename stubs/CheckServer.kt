// A plain stand-in for the check server, which can't be had here: it answers the JSON that XpointApi
// sends, on 127.0.0.1 only, deciding from the request alone. It is no part of the library.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.ClientInfo
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.ForceCheckStatus
import tech.solnovia.dto.ForceCheckStatusRequest
import tech.solnovia.dto.ForceCheckStatusResponse
import tech.solnovia.dto.InitForceResponse
import tech.solnovia.dto.LocationCheckRequest
import tech.solnovia.sdk.CheckResponseError
import tech.solnovia.sdk.CheckResponseStatus
import tech.solnovia.sdk.MissingResultRequest

/** Starts on [port] (0 for a free one); an area is allowed when its id is in [allowedAreas]. */
class CheckServer(port: Int, private val allowedAreas: Set<String>) {
    private val json = Json { ignoreUnknownKeys = true }
    private val jobs = ConcurrentHashMap<String, ClientInfo>()
    private val polls = ConcurrentHashMap<String, Int>()
    /** Request ids of the missing results received. */
    val missingResults: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        route("sync-check") { body ->
            val request = json.decodeFromString<LocationCheckRequest>(body)
            val noGps = if (request.gpsItems.isEmpty()) "no GPS items" else null
            request.context.checkId to json.encodeToString(decide(request.context.checkId, request.context.areaId, noGps))
        }
        route("check") { body ->
            val info = json.decodeFromString<CommonRequest>(body).clientInfo
            info.requestId to json.encodeToString(decide(info.requestId, info.jurisdictionArea?.id))
        }
        route("force/init") { body ->
            val info = json.decodeFromString<CommonRequest>(body).clientInfo
            val jobId = UUID.randomUUID().toString()
            jobs[jobId] = info
            info.requestId to json.encodeToString(InitForceResponse(jobId))
        }
        route("force/result") { body ->
            val request = json.decodeFromString<ForceCheckStatusRequest>(body)
            request.clientInfo.requestId to json.encodeToString(forceResult(request.jobId))
        }
        route("missing-result") { body ->
            val id = json.decodeFromString<MissingResultRequest>(body).clientInfo.requestId
            id to if (missingResults.add(id)) "" else null
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun decide(requestId: String, areaId: String?, otherFault: String? = null): CheckStatus {
        val faults = listOfNotNull(
            "area '$areaId' is not allowed".takeUnless { areaId in allowedAreas },
            otherFault,
        )
        return CheckStatus(
            errors = faults.map { CheckResponseError(1000, it) },
            requestId = requestId,
            status = if (faults.isEmpty()) CheckResponseStatus.ALLOWED else CheckResponseStatus.DENIED,
            nextCheckInterval = 60,
            nextCheckType = CheckRequestType.INTERVAL,
            debugInfo = null,
        )
    }

    private fun forceResult(jobId: String): ForceCheckStatusResponse {
        if (polls.merge(jobId, 1, Int::plus) == 1) return ForceCheckStatusResponse(ForceCheckStatus.PENDING)
        val info = jobs[jobId]
        val areaId = info?.jurisdictionArea?.id
        if (info == null || areaId.isNullOrBlank()) return ForceCheckStatusResponse(ForceCheckStatus.FAILED)
        return ForceCheckStatusResponse(
            jobStatus = ForceCheckStatus.COMPLETED,
            data = decide(info.requestId, areaId),
            jwt = "stub-jwt-$jobId",
            userId = info.userId,
            clientId = info.clientId,
            state = areaId,
        )
    }

    /** [answer] gives the request id and the JSON answer, or null for a 409. */
    private fun route(path: String, answer: (String) -> Pair<String, String?>) {
        http.createContext("/$path") { exchange ->
            val (requestId, body) = answer(exchange.requestBody.readBytes().decodeToString())
            println("$path $requestId -> ${body?.ifEmpty { "received" } ?: "409 already received"}")
            val bytes = body.orEmpty().encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (body == null) 409 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}

fun main(args: Array<String>) {
    val server = CheckServer(args[0].toInt(), args.drop(1).toSet())
    println("check server stand-in listening on ${server.url}")
}
