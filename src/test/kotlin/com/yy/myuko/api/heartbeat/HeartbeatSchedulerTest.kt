/*
 * Tests the heartbeat parts on virtual time. HeartbeatScheduler posts through a fake client and
 * passes each reply's versions to the BootstrapManager. HeartbeatBackoff doubles the interval on
 * failure, and HeartbeatSkipGate decides when a beat may be skipped after another recent success.
 */
package com.yy.myuko.api.heartbeat

import com.yy.myuko.api.secure.bootstrap.BootstrapManager
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class HeartbeatSchedulerTest {

    @Test
    fun failedSendBacksOffAndSuccessResetsInterval() {
        val scope = TestScope()
        val sendTimes = mutableListOf<Long>()
        val versions = mutableListOf<Pair<Int, Long?>>()
        val client = object : HeartbeatClient {
            override suspend fun post(): HeartbeatResponse {
                sendTimes += scope.currentTime
                // Only the first post fails, with a 503 status; every later post succeeds.
                if (sendTimes.size == 1) throw HeartbeatHttpStatusException(503, "http")
                return HeartbeatResponse(encryptKeyVersion = 7, configVersion = 3L)
            }
        }
        val manager = object : BootstrapManager {
            // Records the versions from each successful reply and reports that no re-bootstrap
            // happened.
            override suspend fun reBootstrapIfStale(serverKeyVersion: Int, serverConfigVersion: Long?): Boolean {
                versions += serverKeyVersion to serverConfigVersion
                return false
            }

            override suspend fun forceReBootstrapDeduped() = Unit
        }
        // firstTickImmediate sends at time 0, and the identity jitter keeps every wait exact, so
        // send times can be compared directly.
        HeartbeatScheduler(
            client, manager, intervalMs = 60_000L, scope = scope,
            firstTickImmediate = true, jitter = { it },
        ).start()

        scope.runCurrent()
        // The send at 0 fails, so the next one comes at 2 × 60000 = 120000; advancing by 120001
        // runs it.
        scope.advanceTimeBy(120_001L) // after the failure the wait doubles
        // The success resets the wait to 60000, so the third send falls at 180000, within this
        // advance.
        scope.advanceTimeBy(60_000L)  // after the success it is back to one interval
        scope.cancel()

        assertEquals(listOf(0L, 120_000L, 180_000L), sendTimes)
        // Only two entries, because the failed post produced no reply.
        assertEquals(listOf(7 to 3L, 7 to 3L), versions)
    }

    @Test
    fun backoffDoublesPerFailureUpToCap() {
        assertEquals(60_000L, HeartbeatBackoff.nextIntervalMs(60_000L, 0))
        // The interval doubles once per failure: 60000 × 2² = 240000.
        assertEquals(240_000L, HeartbeatBackoff.nextIntervalMs(60_000L, 2))
        // With 40 failures the interval stops at 960000, which is 60000 × 16.
        assertEquals(960_000L, HeartbeatBackoff.nextIntervalMs(60_000L, 40))
        assertEquals(3, HeartbeatBackoff.nextFailureCount(2))
    }

    @Test
    fun skipGateSkipsAfterOtherSuccessAtMostMaxTimes() {
        var now = 1_000L
        // The clock reads now, so the test moves time by assigning to it.
        val gate = HeartbeatSkipGate(maxConsecutiveSkips = 2, nowMs = { now })
        // No other success has been marked yet, so the first beat is sent.
        assertFalse(gate.shouldSkip(60_000L) { isRecentSuccess() })

        gate.markOtherSuccess()
        now += 10_000L
        // 10 s after the other success, which is within one 60 s interval, the beat is skipped.
        assertTrue(gate.shouldSkip(60_000L) { isRecentSuccess() })
        assertTrue(gate.shouldSkip(60_000L) { isRecentSuccess() })
        assertFalse(gate.shouldSkip(60_000L) { isRecentSuccess() }) // cap reached: send
        // The count stays at the cap of 2, because the refused skip does not raise it.
        assertEquals(2, gate.consecutiveSkips)

        // A heartbeat result resets the skip count to 0.
        gate.markHeartbeatResult(success = true)
        assertEquals(0, gate.consecutiveSkips)
        now += 60_000L // the other success is now older than one interval
        // now is 71000, which is 70000 after the success at 1000 and beyond the 60000 interval, so
        // the beat is not skipped.
        assertFalse(gate.shouldSkip(60_000L) { isRecentSuccess() })
    }
}
