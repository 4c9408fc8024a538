/*
 * Checks `ReconnectRefreshPolicy` on virtual time. A trigger starts a round that runs the refresh
 * and retries on a delay table until the refresh answers true. The round stops when the table runs
 * out or the data is no longer stale. `Env` wires the policy to mutable flags and records the
 * virtual time of each refresh run.
 */
package com.yy.myuko.shared.presentation.common

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class ReconnectRefreshPolicyTest {
    private class Env(val scope: TestScope) {
        var online = true
        var stale = true
        /**
         * The refresh reports false twice and then true; once the queue is empty it keeps
         * reporting true.
         */
        var answers = ArrayDeque(listOf(false, false, true))
        val runs = mutableListOf<Long>()
        /**
         * `online` and `stale` are read on each check, so a test can change them mid-round.
         */
        val policy = ReconnectRefreshPolicy(
            "test", scope, { online }, { true }, { stale }, { false },
            {
                // Logs the virtual time of each run, so the test can check the delays.
                runs += scope.testScheduler.currentTime
                answers.removeFirstOrNull() ?: true
            },
            backoffRetryMs = listOf(1_000L, 5_000L),
            visibleRetryMs = listOf(500L),
        )
    }

    @Test
    fun networkRestoredRetriesOnTheBackoffUntilARefreshAnswers() = runTest {
        val env = Env(this)
        env.policy.onNetworkRestored()
        // A second trigger while the round runs is dropped.
        env.policy.onNetworkRestored()
        advanceUntilIdle()
        // Runs at 0, at 0 + 1 000 and at 1 000 + 5 000 = 6 000 ms; the third run answers true, so
        // no more follow.
        assertEquals(listOf(0L, 1_000L, 6_000L), env.runs)
    }

    @Test
    fun retriesStopWhenTheTableRunsOutOrTheDataTurnsFresh() = runTest {
        val env = Env(this).apply { answers = ArrayDeque(listOf(false, false, false, false)) }
        env.policy.onVisible()
        advanceUntilIdle()
        // One run and one retry from the visible table, then it gives up.
        assertEquals(2, env.runs.size)

        env.runs.clear()
        env.policy.onNetworkRestored()
        // Runs only the immediate first try; the retry is still waiting when the data turns fresh.
        runCurrent()
        env.stale = false
        advanceUntilIdle()
        assertEquals(1, env.runs.size)
    }

    @Test
    fun staleMarkWhileOfflineWaitsForTheNetwork() = runTest {
        val env = Env(this).apply { online = false }
        // Both triggers arrive while offline, so no refresh runs.
        env.policy.onStaleMarked()
        env.policy.onNetworkRestored()
        advanceUntilIdle()
        assertEquals(0, env.runs.size)

        env.online = true
        // Once online, a new stale mark starts the same round as a network restore: 0, 1 000 and 6
        // 000 ms.
        env.policy.onStaleMarked()
        advanceUntilIdle()
        assertEquals(listOf(0L, 1_000L, 6_000L), env.runs)
    }
}
