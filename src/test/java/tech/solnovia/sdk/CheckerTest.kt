package tech.solnovia.sdk

import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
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
    private val server = CheckServer(0, setOf("NJ"))
    private val api = XpointApi()
    private val environment = Environment("test-device")
    private val metrics = Channel<MetricRequest>(Channel.UNLIMITED)
    // The clock moves only by the checker's own delays, so retries and polls run at once.
    private var now = 0L
    private val checker = Checker(
        xpointApi = api,
        environment = environment,
        metricChannel = metrics,
        currentTimeMillis = { now },
        delayWrapper = { now += it.inWholeMilliseconds },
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

    private fun check(session: Session, type: CheckRequestType, gpsItems: Int = 0) = runBlocking {
        checker.check(session, type, false, type.isFirstCheck()) { _, _ ->
            environment.collectedData.deviceItemsRepo.add(DeviceItem(currentTimestamp))
            repeat(gpsItems) { environment.collectedData.gpsItemsRepo.add(GpsItem(40.0 + it, -74.0, currentTimestamp)) }
        }
    }

    private fun sentMetrics() = generateSequence { metrics.tryReceive().getOrNull() }.toList()

    @Test
    fun `synchronous check is allowed in an allowed area with GPS data`() {
        val session = session("NJ", sync = true)
        val result = check(session, WAGERING_START, gpsItems = 2)
        assertEquals(ALLOWED, result?.status)
        assertEquals(result, session.checkResult)
        CollectedDataType.entries.forEach { assertTrue(session.lastSent(it) > 0, "$it last sent") }
        assertTrue(sentMetrics().single().metrics.any { it.type == MetricType.SYNC_CHECK_TIME })

        assertEquals(DENIED, check(session("XX", sync = true), INTERVAL, gpsItems = 2)?.status)
    }
}
