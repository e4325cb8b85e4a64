// The library's caller: runs one check against a check server and prints what it gives.
// Arguments: <server-url> <sync|legacy> <WAGERING_START|INTERVAL|FORCE> <area-id> [<lat> <lng>]...
package example

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import tech.solnovia.currentTimestamp
import tech.solnovia.dto.CheckRequestType
import tech.solnovia.dto.DeviceItem
import tech.solnovia.dto.GpsItem
import tech.solnovia.dto.JurisdictionArea
import tech.solnovia.dto.MetricRequest
import tech.solnovia.sdk.Checker
import tech.solnovia.sdk.ClientSideDenySender
import tech.solnovia.sdk.Environment
import tech.solnovia.sdk.Session
import tech.solnovia.sdk.XpointApi

fun main(args: Array<String>) = runBlocking {
    // Needs at least four arguments; with fewer, array destructuring throws
    // ArrayIndexOutOfBoundsException.
    val (url, flow, type, areaId) = args
    // Arguments after the fourth become latitude and longitude pairs, e.g. 40.7 -74.0 41.0 -73.9
    // gives two positions; each must parse as a Double.
    val positions = args.drop(4).map { it.toDouble() }.chunked(2)
    val api = XpointApi()
    val sender = ClientSideDenySender(api)
    val environment = Environment("example-device")
    // Any flow argument other than sync selects the legacy flow.
    val session = Session(
        host = url,
        clientKey = "example-key",
        userId = "example-user",
        environment = environment,
        clientSideDenySender = sender,
        area = JurisdictionArea(areaId),
        synchronousCheckerEnabled = flow == "sync",
    )
    // Unlimited, so sending a metric never suspends; the channel is closed and drained only after
    // the check.
    val metrics = Channel<MetricRequest>(Channel.UNLIMITED)
    val checker = Checker(
        xpointApi = api,
        environment = environment,
        metricChannel = metrics,
        currentTimeMillis = System::currentTimeMillis,
        apiInteractionContext = Dispatchers.IO,
        suitableJADuration = { _, _ -> null },
    )
    // An unknown name throws IllegalArgumentException; only WAGERING_START is passed as a first
    // check.
    val requestType = CheckRequestType.valueOf(type)
    // The lambda stamps one device item, and one GPS item for each position, with the current
    // time.
    val result = checker.check(session, requestType, false, requestType.isFirstCheck()) { _, _ ->
        val data = environment.collectedData
        data.deviceItemsRepo.add(DeviceItem(currentTimestamp))
        positions.forEach { (lat, lng) -> data.gpsItemsRepo.add(GpsItem(lat, lng, currentTimestamp)) }
    }
    println("result: $result")
    // Closing first lets the loop below end once the buffered metrics are printed.
    metrics.close()
    for (metric in metrics) println("metric: $metric")
    // join waits for the job that submit starts, so main does not return before that job ends.
    sender.submit().join()
}
