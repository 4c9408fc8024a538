/*
 * Drives the default prefetch channel with settable visibility, start-play, network, clock and
 * metered inputs and a seeded hit store, checking when a batch load runs on its own and when
 * runIfAllowed lets one through.
 */
package com.yy.myuko.shared.data.prefetch

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class DefaultPrefetchChannelTest {
    /**
     * Each Env seeds its hit store with the given done and used counts before the channel reads
     * them.
     */
    private class Env(scope: TestScope, counts: PrefetchHitCounts, var metered: Boolean? = null) {
        val visible = MutableStateFlow(false)
        val starting = MutableStateFlow(false)
        var online: Boolean? = true
        var now = 0L
        var batches = 0
        val store = InMemoryPrefetchHitStore().apply {
            repeat(counts.done) { recordDone() }
            repeat(counts.used) { recordUsed() }
        }
        val channel = DefaultPrefetchChannel(
            appScope = scope.backgroundScope,
            appVisible = visible,
            startPlayActive = starting,
            onlineProvider = { online },
            batchLoad = { batches++ },
            clock = { now },
            hitStore = store,
            meteredProvider = { metered },
            minIntervalMs = 1_000L,
        )
    }

    @Test
    fun returningToForegroundRunsABatchOutsideStartPlayAndTheInterval() = runTest {
        val env = Env(this, PrefetchHitCounts.ZERO)
        env.starting.value = true
        env.visible.value = true
        runCurrent()
        // Visible but in start-play: no batch yet.
        assertEquals(0, env.batches)
        env.starting.value = false
        runCurrent()
        // Leaving start-play while visible runs one batch.
        assertEquals(1, env.batches)
        // That batch recorded one done and no used.
        assertEquals(PrefetchHitCounts(1, 0), env.store.counts())
        // Within the interval, and when offline, nothing runs.
        env.now = 500L
        // 500 ms after the batch at 0 is inside the 1 000 ms interval.
        assertFalse(env.channel.runIfAllowed())
        env.now = 2_000L
        env.online = false
        assertFalse(env.channel.runIfAllowed())
        env.online = null
        // An unknown online state does not block the run.
        assertTrue(env.channel.runIfAllowed())
        assertEquals(2, env.batches)
    }

    @Test
    fun hitTierGatesBatches() = runTest {
        // 40 done, 13 used: 32% is WifiOnly.
        val wifiOnly = Env(this, PrefetchHitCounts(40, 13), metered = false)
        assertFalse(wifiOnly.channel.runIfAllowed())
        wifiOnly.metered = true
        assertTrue(wifiOnly.channel.runIfAllowed())
        // 40 done, 10 used: 25% is Off.
        val off = Env(this, PrefetchHitCounts(40, 10), metered = true)
        assertFalse(off.channel.runIfAllowed())
        // With the Off tier no batch runs.
        assertEquals(0, off.batches)
    }
}
