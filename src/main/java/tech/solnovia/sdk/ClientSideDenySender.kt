/*
 * Sends client-side deny results to XpointApi and, when a send fails, keeps each result as a JSON
 * file so that a later resend pass can retry it. Both submit overloads run in GlobalScope
 * coroutines and hold the same mutex. So a first send that stores a file never overlaps a resend
 * pass that reads and removes files.
 */
package tech.solnovia.sdk

import co.touchlab.kermit.KLogging
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import tech.solnovia.Storage

/**
 * Submits client-side deny results; results that fail to send are stored on disk and resent later.
 */
class ClientSideDenySender(private val xpointApi: XpointApi) {
    /**
     * Starts unlocked and is shared by both submit overloads.
     */
    private val mutex = Mutex(false)

    fun submit(result: ClientSideDeny) = GlobalScope.launch {
        mutex.withLock {
            runCatching {
                xpointApi.submitMissingResult(result.clientKey, result.request, result.host)
                logger.i("result ${getId(result)} sent")
            }.onFailure {
                // The filename is the request id plus STORED_RESULT_SUFFIX, so two results with
                // the same request id map to the same file.
                Storage.main.write(getFilename(result), getBytes(result))
                logger.e("result ${getId(result)} stored on disk")
            }
        }
    }

    fun submit() = GlobalScope.launch {
        mutex.withLock {
            val items = Storage.main.items.filter { it.endsWith(STORED_RESULT_SUFFIX) }
                .takeUnless { it.isEmpty() } ?: let {
                logger.i("no results")
                return@launch
            }
            for (file in items) {
                val data = Storage.main.read(file).decodeToString()
                // A file that cannot be decoded is removed rather than retried, and the null
                // result skips to the next file.
                val result = runCatching { Json.decodeFromString<ClientSideDeny>(data) }
                    .getOrElse {
                        Storage.main.remove(file)
                        logger.e("unable to parse $file - file removed")
                        null
                    } ?: continue
                runCatching {
                    xpointApi.submitMissingResult(result.clientKey, result.request, result.host)
                }.onSuccess {
                    Storage.main.remove(file)
                    logger.i("result ${getId(result)} sent from disk")
                }.onFailure {
                    // A conflict response removes the file just as a success does, while any other
                    // failure leaves it for the next submit() call.
                    if (it.isHTTPConflictError()) {
                        Storage.main.remove(file)
                        logger.i("result ${getId(result)} conflict - removed")
                    } else {
                        logger.e("result ${getId(result)} kept stored: $it")
                    }
                }
            }
        }
    }

    companion object : KLogging() {
        const val STORED_RESULT_SUFFIX = ".str"

        private fun getId(result: ClientSideDeny) = result.request.clientInfo.requestId
        private fun getFilename(result: ClientSideDeny) = getId(result) + STORED_RESULT_SUFFIX
        private fun getBytes(result: ClientSideDeny) =
            Json.encodeToString(result).encodeToByteArray()
    }
}
