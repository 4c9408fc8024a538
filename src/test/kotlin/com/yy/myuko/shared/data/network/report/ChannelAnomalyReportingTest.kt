/*
 * Exercises the channel anomaly reporters with injected clocks, storage and hooks: degraded-server
 * events are deduped per day and held past an hourly cap, compression counts roll into one daily
 * summary, and anomaly events wait for a piggyback while background network is blocked.
 */
package com.yy.myuko.shared.data.network.report

import com.yy.myuko.api.heartbeat.probe.ServerDegradedEvent
import com.yy.myuko.api.heartbeat.probe.ServerDegradedKind
import com.yy.myuko.api.secure.encryption.CompressDecompressFailure
import com.yy.myuko.shared.data.behavior.catalog.TelemetryPoint
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class ChannelAnomalyReportingTest {

    /**
     * Only kind and node vary; every other field is fixed.
     */
    private fun degraded(kind: ServerDegradedKind, node: String) = ServerDegradedEvent(
        kind = kind, node = node, failKind = "timeout", tenant = "t", available = 1, total = 2,
        failCount = 3, firstFailAgoMs = 1_000, lastFailAgoMs = 10, downMs = null, probeKind = "hb", rttMs = null,
    )

    @Test
    fun serverDegradedDedupsPerDayAndHoldsPastTheHourlyCap() {
        var stored: String? = null
        var now = 10_000_000L
        val submitted = mutableListOf<ChannelAnomalyEvent>()
        // Scheduled flushes are captured with their delay instead of run, so the test decides when
        // one fires.
        val scheduled = mutableListOf<Pair<Long, () -> Unit>>()
        val reporter = ServerDegradedReporter(
            submit = { submitted += it },
            readLog = { stored },
            writeLog = { stored = it },
            nowMs = { now },
            schedule = { delay, block -> scheduled += delay to block },
        )
        reporter.offer(degraded(ServerDegradedKind.NODE_CONSECUTIVE_FAIL, "a"))
        reporter.offer(degraded(ServerDegradedKind.NODE_CONSECUTIVE_FAIL, "a"))
        assertEquals(1, submitted.size)
        // A recovery clears the failure's dedup record, so the next failure of the node goes out the same day.
        reporter.offer(degraded(ServerDegradedKind.NODE_RECOVERED, "a"))
        reporter.offer(degraded(ServerDegradedKind.NODE_CONSECUTIVE_FAIL, "a"))
        // Three sends: the first failure, the recovery itself, and the failure after it.
        assertEquals(3, submitted.size)
        listOf("b", "c", "d", "e").forEach { reporter.offer(degraded(ServerDegradedKind.NODE_CONSECUTIVE_FAIL, it)) }
        // Six sends in the hour: the seventh waits and a flush is scheduled for when the window opens.
        assertEquals(6, submitted.size)
        assertEquals(1, scheduled.size)
        assertEquals(ChannelAnomalyKind.SERVER_DEGRADED, submitted.first().status)
        assertEquals("node_consecutive_fail", submitted.first().reason)
        // An hour later the window has room again, and running the captured block sends the held
        // event.
        now += 3_600_000L
        scheduled.single().second()
        assertEquals(7, submitted.size)
        // The held event is the last one offered, for node e.
        assertEquals("e", submitted.last().extra["node"])
    }

    @Test
    fun compressReporterSendsTheDayOnRolloverAndOneFailurePerDay() {
        var stored: String? = null
        var now = 1_000L
        val submitted = mutableListOf<ChannelAnomalyEvent>()
        val reporter = CompressReporter(
            submit = { submitted += it }, readLog = { stored }, writeLog = { stored = it }, tenant = "t", nowMs = { now },
        )
        reporter.onResponse("l7", "video/list", "gzip", 100, 400)
        reporter.onResponse("l7", "video/list", "none", 50, 50)
        // Responses within a day are only counted; nothing is submitted yet.
        assertTrue(submitted.isEmpty())
        // 86 400 005 ms is past the end of that day, so the next response first submits the
        // previous day's summary.
        now = 86_400_000L + 5
        reporter.onResponse("l4", "ui.version", "zstd", 10, 20)
        val daily = submitted.single()
        assertEquals(ChannelAnomalyKind.COMPRESS_DAILY, daily.status)
        assertEquals("1970-01-01", daily.extra["day"])
        // 150 is 100 plus 50 and 450 is 400 plus 50, the two l7 responses; the new day's l4
        // response is not included.
        assertEquals("l7|video/list:1/1/0/150/450", daily.extra["apis"])
        val failure = CompressDecompressFailure(path = "l7", api = "video/list", reason = "bad_zstd", declared = null)
        reporter.onDecompressFailure(failure)
        reporter.onDecompressFailure(failure)
        // The second identical failure on the same day is dropped, so the total is the summary
        // plus one failure.
        assertEquals(2, submitted.size)
        assertEquals("bad_zstd", submitted.last().extra["fail_reason"])
    }

    @Test
    fun blockedBackgroundNetworkLeavesEventsForThePiggyback() {
        val scope = TestScope()
        val queue = object : ChannelAnomalyPendingQueue {
            val events = LinkedHashMap<String, ChannelAnomalyEvent>()
            override fun save(event: ChannelAnomalyEvent) { events[event.id] = event }
            override fun list() = events.values.toList()
            override fun delete(id: String) { events.remove(id) }
        }
        var blocked = true
        val uploaded = mutableListOf<ChannelAnomalyEvent>()
        // Its post throws, so this uploader only converts events to behavior events for the
        // piggyback.
        val uploader = ChannelAnomalyBehaviorUploader(post = { error("not posted here") })
        val reporter = ChannelAnomalyReporter(
            aggregator = ChannelAnomalyAggregator(),
            pending = queue,
            uploader = { uploaded += it; true },
            scope = scope,
            isEnabled = { it != TelemetryPoint.CHANNEL_AD_FIRM_BREAKER },
            isBackgroundNetworkBlocked = { blocked },
            drainPiggybackEvents = uploader::toBehaviorEvents,
        )
        fun event(id: String, status: String) = ChannelAnomalyEvent(id, status, "r", "m", 1, 2)
        reporter.submit(event("1", ChannelAnomalyKind.SERVER_DEGRADED))
        reporter.submit(event("2", ChannelAnomalyKind.AD_FIRM_BREAKER))
        scope.advanceUntilIdle()
        // While background network is blocked nothing is uploaded, and the events wait for the
        // piggyback.
        assertTrue(uploaded.isEmpty())
        val piggyback = reporter.takePiggyback(freeze = true)!!
        // Only the server_degraded event comes out, as the ad breaker event's point is off.
        assertEquals(listOf("server_degraded"), piggyback.map { it.eventType })
        // The first take emptied it, so a second take returns null.
        assertNull(reporter.takePiggyback(freeze = false))
        blocked = false
        reporter.submit(event("3", ChannelAnomalyKind.COMPRESS_DAILY))
        scope.advanceUntilIdle()
        // Once unblocked, only the new event is uploaded; those already taken for the piggyback
        // are not sent again, and the queue ends empty.
        assertEquals(listOf("3"), uploaded.map { it.id })
        assertTrue(queue.events.isEmpty())
    }
}
