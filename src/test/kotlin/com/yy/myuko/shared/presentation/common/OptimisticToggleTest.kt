/*
 * Checks `OptimisticToggle`, which shows the flipped state at once, sends it and then reports one
 * outcome. The outcomes are settled, rolled back to the prior value, or unreconciled when the real
 * state can't be read back. The tests also cover a send that throws, a write of uncertain result
 * that is read back through `fetchAuthoritative`, and taps that arrive while a send is pending.
 * Those taps move the target and fold into the first call's single outcome. `flipAsSet` turns a
 * flip-only sender into one that sets a target.
 */
package com.yy.myuko.shared.presentation.common

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OptimisticToggleTest {
    @Test
    fun successSettlesAndFailureRollsBack() = runBlocking {
        val shown = mutableListOf<Boolean>()
        // The sender echoes its target and attaches the payload 7.
        val ok = OptimisticToggle<String, String, Int>({ _, target, _ -> ToggleSendResult.Success(target, 7) })
        val settled = ok.toggle("v", currentIsOn = false, onOptimisticState = { shown += it })
        // Starting from off, the target is on, so the outcome settles on true with payload 7, and
        // true was shown first.
        assertEquals(ToggleOutcome.Settled(true, 7, sent = true), settled)
        assertEquals(listOf(true), shown)

        val failing = OptimisticToggle<String, String, Int>({ _, _, _ -> ToggleSendResult.Failed("boom") })
        // A failed send rolls back to the previous state, false, and carries the sender's error.
        assertEquals(ToggleOutcome.RolledBack(false, "boom"), failing.toggle("v", currentIsOn = false))
        // A thrown exception is turned into an error by `mapThrownError`, and the toggle rolls
        // back to true.
        val throwing = OptimisticToggle<String, String, Int>({ _, _, _ -> error("io") }, mapThrownError = { "mapped" })
        assertEquals(ToggleOutcome.RolledBack(true, "mapped"), throwing.toggle("v", currentIsOn = true))
    }

    @Test
    fun uncertainWriteIsReadBack() = runBlocking {
        // What the read-back returns; null stands for a state that can't be read.
        var remote: Boolean? = true
        val toggle = OptimisticToggle<String, String, Unit>(
            { _, _, _ -> ToggleSendResult.Uncertain("cut") },
            fetchAuthoritative = { remote },
        )
        // From off the target is true, and the read-back also says true, so the write counts as
        // done: settled, no payload, sent.
        assertEquals(ToggleOutcome.Settled<Unit>(true, null, true), toggle.toggle("v", currentIsOn = false))
        remote = true
        // From on the target is false, but the server still holds true, so the outcome is a
        // rollback to true.
        assertEquals(ToggleOutcome.RolledBack(true, "cut"), toggle.toggle("v", currentIsOn = true))
        remote = null
        // With nothing read back, the outcome is unreconciled and keeps the optimistic false.
        assertEquals(ToggleOutcome.Unreconciled(false, "cut"), toggle.toggle("v", currentIsOn = true))
    }

    @Test
    fun tapsDuringASendMoveTheTargetAndOneOutcomeReportsTheLast() = runBlocking {
        val sent = mutableListOf<Boolean>()
        val gate = CompletableDeferred<Unit>()
        // Only the first send waits on the gate, which holds that toggle in flight while the test
        // taps again.
        val toggle = OptimisticToggle<String, String, Unit>({ _, target, _ ->
            sent += target
            if (sent.size == 1) gate.await()
            ToggleSendResult.Success(target)
        })
        val first = async { toggle.toggle("v", currentIsOn = false) }
        // Lets the first toggle run up to `gate.await()`.
        yield()
        assertTrue(toggle.isPending("v"))
        // A tap while a send is pending gives no outcome of its own; it moves the target to false.
        assertNull(toggle.toggle("v", currentIsOn = true))
        // A server state arriving while the send is pending is reported as not taken.
        assertFalse(toggle.onServerState("v", true))
        gate.complete(Unit)
        // The first call reports the last target, false, after sending true and then false.
        assertEquals(ToggleOutcome.Settled<Unit>(false, null, true), first.await())
        assertEquals(listOf(true, false), sent)
    }

    @Test
    fun aTapDuringTheReadBackOfAnUncertainWriteIsStillSent() = runBlocking {
        val sent = mutableListOf<Boolean>()
        val gate = CompletableDeferred<Unit>()
        val toggle = OptimisticToggle<String, String, Unit>(
            { _, target, _ ->
                sent += target
                // The first send ends uncertain, and later ones succeed.
                if (sent.size == 1) ToggleSendResult.Uncertain("cut") else ToggleSendResult.Success(target)
            },
            fetchAuthoritative = { gate.await(); true },
        )
        val first = async { toggle.toggle("v", currentIsOn = false) }
        yield()
        assertNull(toggle.toggle("v", currentIsOn = true))
        gate.complete(Unit)
        // The tap made during the read-back is still sent as false, and the first call's outcome
        // reports it.
        assertEquals(ToggleOutcome.Settled<Unit>(false, null, true), first.await())
        assertEquals(listOf(true, false), sent)
    }

    @Test
    fun flipAsSetSendsNothingWhenTheServerAlreadyHoldsTheTarget() = runBlocking {
        // Each flip toggles the server: odd counts leave it true, even counts false.
        var flips = 0
        val set = flipAsSet<String, String, Unit> { flips++; ToggleSendResult.Success(flips % 2 == 1) }
        // The server is known to be true already, so no flip is sent.
        assertEquals(ToggleSendResult.Success<Unit>(true), set("v", true, true))
        assertEquals(0, flips)
        // Unknown server state that flipped the wrong way is flipped again.
        assertEquals(ToggleSendResult.Success<Unit>(false), set("v", false, null))
        assertEquals(2, flips)
    }
}
