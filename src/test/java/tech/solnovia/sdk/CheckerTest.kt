/*
 * Drives Checker end to end against a local CheckServer that allows only area NJ, using one shared
 * checker whose clock and delays are faked. Each test builds sessions through a helper, runs a
 * check whose collector lambda adds a device item and optional GPS items, and asserts on the
 * result, the session's stored result, the last-sent times and the metric requests queued in the
 * channel. Storage is pointed at a fresh temporary folder before each test, so stored denies do
 * not leak between tests, and the server is stopped after each test.
 */
package tech.solnovia.sdk

import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.CheckServer
import tech.solnovia.Storage
import tech.solnovia.currentTimestamp
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.CheckRequestType.FORCE
import tech.solnovia.dto.CheckRequestType.INTERVAL
import tech.solnovia.dto.CheckRequestType.WAGERING_START
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.JurisdictionArea
import tech.solnovia.dto.MetricRequest
import tech.solnovia.dto.MetricType
import tech.solnovia.sdk.CheckResponseStatus.ALLOWED
import tech.solnovia.sdk.CheckResponseStatus.DENIED

class CheckerTest {
    @TempDir
    lateinit var storage: File
    /**
     * Port 0 lets the operating system pick a free port; any area other than NJ is denied.
     */
    private val server = CheckServer(0, setOf("NJ"))
    private val api = XpointApi()
    private val environment = Environment("test-device")
    private val metrics = Channel<MetricRequest>(Channel.UNLIMITED)
    // The clock moves only by the checker's own delays, so retries and polls run at once.
    private var now = 0L
    // A test may hold the checker at its n-th wait until the check is cancelled.
    private var waits = 0
    /**
     * 0 never matches, because waits is at least 1 after its first increment, so by default no
     * wait is held.
     */
    private var waitToHold = 0
    /**
     * Tells the test that the checker has reached the held wait.
     */
    private val held = Channel<Unit>(Channel.UNLIMITED)
    private val checker = Checker(
        xpointApi = api,
        environment = environment,
        metricChannel = metrics,
        currentTimeMillis = { now },
        delayWrapper = {
            now += it.inWholeMilliseconds
            if (++waits == waitToHold) {
                held.send(Unit)
                // Suspends until the job is cancelled, so the test chooses the exact wait at which
                // the cancel arrives.
                awaitCancellation()
            }
        },
        apiInteractionContext = Dispatchers.IO,
        suitableJADuration = { _, _ -> null },
    )

    @BeforeEach
    fun pointStorage() {
        System.setProperty("solnovia.storage", storage.path)
    }

    @AfterEach
    fun stopServer() = server.stop()

    private fun session(area: String, sync: Boolean, host: String = server.url) =
        Session(host, "test-key", "test-user", environment, ClientSideDenySender(api), JurisdictionArea(area), sync)

    /**
     * Each call blocks until the check ends; the first-check flag follows the type, so it is true
     * only for WAGERING_START.
     */
    private fun check(session: Session, type: CheckRequestType, gpsItems: Int = 0) = runBlocking {
        checker.check(session, type, false, type.isFirstCheck()) { _, _ ->
            environment.collectedData.deviceItemsRepo.add(DeviceItem(currentTimestamp))
            // Latitudes 40, 41 and so on keep the items distinct, so the set sent to the server
            // holds all of them.
            repeat(gpsItems) { environment.collectedData.gpsItemsRepo.add(GpsItem(40.0 + it, -74.0, currentTimestamp)) }
        }
    }

    /**
     * Drains the channel without suspending and stops at the first empty receive.
     */
    private fun sentMetrics() = generateSequence { metrics.tryReceive().getOrNull() }.toList()

    @Test
    fun `synchronous check is allowed in an allowed area with GPS data`() {
        val session = session("NJ", sync = true)
        val result = check(session, WAGERING_START, gpsItems = 2)
        assertEquals(ALLOWED, result?.status)
        assertEquals(result, session.checkResult)
        // After a synchronous check, every data type is expected to have a last-sent time, even
        // types for which nothing was collected.
        CollectedDataType.entries.forEach { assertTrue(session.lastSent(it) > 0, "$it last sent") }
        // Exactly one metric request is expected, and it must carry the synchronous check time.
        assertTrue(sentMetrics().single().metrics.any { it.type == MetricType.SYNC_CHECK_TIME })

        // GPS data is present here, so the denial can only come from the area.
        assertEquals(DENIED, check(session("XX", sync = true), INTERVAL, gpsItems = 2)?.status)
    }

    @Test
    fun `legacy check is allowed at once, or retries through the force flow until denied`() {
        assertEquals(ALLOWED, check(session("NJ", sync = false), INTERVAL)?.status)
        val session = session("XX", sync = false)
        val result = check(session, INTERVAL)
        assertEquals(DENIED, result?.status)
        assertEquals(result, session.checkResult)
        // Five attempts: the check request, then four force jobs.
        val attempts = sentMetrics().drop(1)
        assertEquals(5, attempts.size)
        assertEquals(4, attempts.count { request -> request.metrics.any { it.type == MetricType.INIT_FORCE_TIME } })
    }

    @Test
    fun `force check carries the force answer's jwt fields, and a failed job is a local deny`() {
        val result = check(session("NJ", sync = false), FORCE)
        assertEquals(ALLOWED, result?.status)
        assertTrue(result?.jwt?.isNotEmpty() == true)
        assertEquals(listOf("test-user", "NJ"), listOf(result?.userId, result?.state))

        // The blank area makes the server fail the force job; the checker is expected to answer
        // with a local deny whose single error has code 4000.
        assertEquals(4000, check(session(" ", sync = false), FORCE)?.errors?.single()?.code)
    }

    @Test
    fun `a stopped session gives no result and no deny`() {
        val session = session("NJ", sync = false).apply { stop() }
        // A stopped session is expected to give null, store nothing and send no metrics.
        assertNull(check(session, FORCE))
        assertNull(session.checkResult)
        assertTrue(sentMetrics().isEmpty())
    }

    @Test
    fun `a check cancelled while it waits before an attempt or between force polls ends at once`() = runBlocking {
        // The first wait comes before the force attempt, the second between its polls.
        for (wait in 1..2) {
            // Both counters are reset so that each pass holds a different wait.
            waits = 0
            waitToHold = wait
            val session = session("NJ", sync = false)
            // Launched on IO, so the runBlocking thread stays free to receive from held.
            val job = launch(Dispatchers.IO) { checker.check(session, FORCE, false, false) { _, _ -> } }
            held.receive()
            // Cancels while the checker is suspended in awaitCancellation, then waits for the job
            // to finish.
            job.cancelAndJoin()
            // No later wait: neither the polls nor the attempts go on after the cancel.
            assertEquals(wait, waits)
        }
    }

    /** Checks with no server at the URL; gives the URL once the local deny is stored. */
    private fun denyWhileServerDown(sync: Boolean): String {
        // Starts a server only to learn a free port, then stops it, so the URL refuses
        // connections.
        val url = CheckServer(0, emptySet()).let { it.url.also { _ -> it.stop() } }
        val result = check(session("NJ", sync, url), INTERVAL, gpsItems = 1)
        assertEquals(Session.GENERIC_DENY_CODE, result?.errors?.single()?.code)
        // Polls for up to 100 rounds of 100 ms, because the deny file may appear after check
        // returns.
        repeat(100) { if (Storage.main.items.isEmpty()) Thread.sleep(100) }
        // The stored file is named after the deny's request id plus .str.
        assertEquals(listOf("${result?.requestId}.str"), Storage.main.items)
        return url
    }

    /**
     * Restarts a server on the same port, so the host stored with the deny reaches it again; join
     * waits until the resend job ends.
     */
    private fun resendTo(url: String) = CheckServer(URI(url).port, emptySet()).also {
        runBlocking { ClientSideDenySender(api).submit().join() }
        it.stop()
    }

    @Test
    fun `a deny made while the server is down waits on disk and is resent`() {
        val url = denyWhileServerDown(sync = true)
        // The server must receive exactly one deny, and its file must then be removed.
        assertEquals(1, resendTo(url).missingResults.size)
        assertEquals(emptyList<String>(), Storage.main.items)
    }

    @Test
    fun `resending drops a deny the server already has and a file it cannot parse`() {
        val url = denyWhileServerDown(sync = false)
        // The copy carries the same request id, so the server answers its second send with 409;
        // broken.str cannot be parsed. Both are expected to be removed anyway.
        Storage.main.write("copy.str", Storage.main.read(Storage.main.items.single()))
        Storage.main.write("broken.str", "{".encodeToByteArray())
        resendTo(url)
        assertEquals(emptyList<String>(), Storage.main.items)
    }
}
