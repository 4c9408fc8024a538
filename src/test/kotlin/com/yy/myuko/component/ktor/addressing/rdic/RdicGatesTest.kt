/*
 * Covers two gates. For RdicFirstScreenGate, awaitTurn returns false for ops that pass straight
 * through and true for an op that was held until open. RdicCoreReadiness counts transitions into
 * readiness from observed responses. 503 responses, including one never sent to the core, leave it
 * unready. A 200 makes it ready, a 404 keeps it ready, and only a return from unready to ready
 * adds to the count.
 */
package com.yy.myuko.component.ktor.addressing.rdic

import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RdicGatesTest {
    @Test
    fun firstScreenGateHoldsOtherOpsUntilOpen() = runBlocking {
        val gate = RdicFirstScreenGate(capMs = 5_000L, postHomeLanes = 1)
        // A first-screen op never waits and holds no lane.
        assertFalse(gate.awaitTurn("home.load"))
        val held = async { gate.awaitTurn("behavior.report") }
        // Gives the async op time to reach awaitTurn and block before the test checks it is still
        // pending.
        delay(100)
        assertFalse(held.isCompleted)
        // Opening releases the held op; diagFields then reports fsg_open as "true".
        gate.open("home_content_response")
        assertTrue(held.await())
        // After opening, later ops pass at once.
        assertFalse(gate.awaitTurn("coin.balance"))
        gate.releasePostHomeLane()
        assertEquals("true", gate.diagFields()["fsg_open"])
    }

    @Test
    fun coreReadinessCountsReadyEdgesOnly() {
        val readiness = RdicCoreReadiness()
        readiness.observe(RdicResponse(503, "op dormant"))
        readiness.observe(RdicResponse(503, "L4 unavailable", sentToCore = false))
        assertEquals(0, readiness.firstReadyCount.value)
        readiness.observe(RdicResponse(200, "{}"))
        // A 404 after the 200 keeps the core ready and adds no new edge.
        readiness.observe(RdicResponse(404, "{}"))
        assertTrue(readiness.isReady())
        assertEquals(1, readiness.firstReadyCount.value)
        // Dormant again, then ready again: a second edge.
        readiness.observe(RdicResponse(503, "op not provisioned"))
        readiness.observe(RdicResponse(200, "{}"))
        assertEquals(2, readiness.firstReadyCount.value)
    }
}
