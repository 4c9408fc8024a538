/*
 * Checks that BehaviorTracker, reporting through a BehaviorReportApi with no transport, keeps a
 * failed flush as one pending segment. It also checks that telemetry points switched off by the
 * gate config never enter that segment.
 */
package com.yy.myuko.shared.data.behavior

import com.yy.myuko.shared.data.behavior.api.BehaviorReportApi
import com.yy.myuko.shared.data.behavior.catalog.TelemetryPoint
import com.yy.myuko.shared.data.behavior.gate.TelemetryGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class BehaviorTrackerTest {
    /**
     * An in-memory queue keyed by segment id that keeps insertion order; saving an existing id
     * replaces that segment.
     */
    private class MemoryQueue : BehaviorPendingQueue {
        val segments = linkedMapOf<String, BehaviorPendingSegment>()
        override fun list() = segments.values.toList()
        override fun save(segment: BehaviorPendingSegment) { segments[segment.id] = segment }
        override fun delete(id: String) { segments.remove(id) }
    }

    @Test
    fun unsentBatchIsKeptPendingAndSwitchedOffPointsAreDropped() = runBlocking {
        val queue = MemoryQueue()
        // The snapshot config sets the force-close point's key to 0, which switches it off, while
        // collectConfigs returns nothing.
        val gate = TelemetryGate(
            collectConfigs = { null },
            snapshotConfigs = { mapOf(TelemetryPoint.RISK_AD_WATCHDOG_FORCE_CLOSE.configKey to "0") },
        )
        // No transport is there, so every report fails.
        val tracker = BehaviorTracker(
            api = BehaviorReportApi(null, null),
            scope = CoroutineScope(Dispatchers.Unconfined),
            sessionProvider = { "device-1" },
            telemetryGate = gate,
            visible = MutableStateFlow(true),
            pending = queue,
        )
        tracker.track("click", "42", page = "search_result")
        tracker.emit(TelemetryPoint.RISK_AD_WATCHDOG_FORCE_CLOSE, scene = "stage")
        tracker.emit(TelemetryPoint.MONETIZATION_AD_STUCK_WATCHDOG, scene = "stage")
        tracker.flush(freeze = false)
        // Exactly one segment is saved. It holds the click and the still-enabled stuck-watchdog
        // event in emit order, each tagged with the provided session id.
        val events = queue.list().single().events
        assertEquals(listOf("click", "monetization_ad_stuck_watchdog"), events.map { it.eventType })
        assertEquals("device-1", events.first().sessionId)
    }
}
