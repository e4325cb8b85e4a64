/*
 * Makes each server call as a POST of a JSON body to the host plus a path, with the client key in
 * a header, and decodes the JSON answer. syncCheck turns the answer into a CheckResult at once,
 * while the other calls return the wire types. One Ktor HttpClient on the CIO engine serves every
 * call of an instance. Errors arrive as exceptions, and isHTTPConflictError picks out a 409 from
 * the rest.
 */
package tech.solnovia.sdk

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import tech.solnovia.dto.CheckStatus
import tech.solnovia.dto.CommonRequest
import tech.solnovia.dto.ForceCheckStatusRequest
import tech.solnovia.dto.ForceCheckStatusResponse
import tech.solnovia.dto.InitForceResponse
import tech.solnovia.dto.LocationCheckRequest

/**
 * The check server's API: JSON over HTTP to the session's host, with the client key on each call.
 * A non-2xx answer throws.
 */
class XpointApi {
    companion object {
        const val CLIENT_KEY_HEADER = "X-Client-Key"
    }

    private val client = HttpClient(CIO) {
        // With this set, Ktor throws a ResponseException subclass for any non-2xx status before
        // the body is read.
        expectSuccess = true
        // Unknown fields in answers are skipped, but a missing required field still throws.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
    }

    suspend fun syncCheck(session: Session, request: LocationCheckRequest): CheckResult =
        post(session.host, "sync-check", session.clientKey, request).body<CheckStatus>().toResult()

    suspend fun check(session: Session, request: CommonRequest): CheckStatus =
        post(session.host, "check", session.clientKey, request).body()

    suspend fun initForce(session: Session, request: CommonRequest): InitForceResponse =
        post(session.host, "force/init", session.clientKey, request).body()

    suspend fun forceResult(session: Session, request: ForceCheckStatusRequest): ForceCheckStatusResponse =
        post(session.host, "force/result", session.clientKey, request).body()

    suspend fun submitMissingResult(clientKey: String, request: MissingResultRequest, host: String) {
        // The answer's body is ignored, so only success or a thrown status, such as a 409, reaches
        // the caller.
        post(host, "missing-result", clientKey, request)
    }

    /**
     * Inline and reified so that setBody knows the body's static type, which ContentNegotiation
     * needs to serialise it.
     */
    private suspend inline fun <reified T> post(host: String, path: String, clientKey: String, body: T): HttpResponse =
        client.post("${host.trimEnd('/')}/$path") {
            header(CLIENT_KEY_HEADER, clientKey)
            contentType(ContentType.Application.Json)
            setBody(body)
        }
}

/**
 * Only a ResponseException with status 409 counts; network failures and other statuses give false.
 */
fun Throwable.isHTTPConflictError() = this is ResponseException && response.status == HttpStatusCode.Conflict
