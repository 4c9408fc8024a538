/*
 * Checks PlayerEngineGate before and after run. Before run it reports defaults, and after run it
 * applies the remote config values. A user engine choice in the store overrides the remote engine,
 * and a config provider that throws leaves the defaults in place.
 */
package com.yy.myuko.feature.videoplayer.player

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayerEngineGateTest {
    private class Store(var engine: PreferredEngine) : EnginePreferenceStore {
        override fun get() = engine
        override fun set(engine: PreferredEngine) { this.engine = engine }
    }

    @Test
    fun remoteConfigsSetSwitchesAndUserChoiceWinsOverRemoteEngine() = runBlocking {
        val store = Store(PreferredEngine.AUTO)
        val gate = PlayerEngineGate(
            appConfigsProvider = { mapOf("player.engine" to "ijk", "player.direct_out" to "1", "player.direct_out_rollout" to "150") },
            appId = { "app" },
            preferenceStore = store,
        )
        // Before run no remote config is applied, so the stored AUTO is reported.
        assertEquals(PreferredEngine.AUTO, gate.currentPreferredEngine())
        assertFalse(gate.isDirectOutEnabled())
        gate.run()
        assertEquals(PreferredEngine.IJK, gate.currentPreferredEngine())
        assertTrue(gate.isDirectOutEnabled())
        // The rollout is given as 150 but reported as 100, so the percentage is capped.
        assertEquals(100, gate.directOutRolloutPct())
        // Changing the store after run changes the answer, so the stored preference is read on
        // each call.
        store.engine = PreferredEngine.MEDIA3
        assertEquals(PreferredEngine.MEDIA3, gate.currentPreferredEngine())
    }

    @Test
    fun failedConfigLoadKeepsDefaults() = runBlocking {
        // The provider throws, which makes the config load fail.
        val gate = PlayerEngineGate({ error("offline") }, { "app" }, Store(PreferredEngine.AUTO))
        gate.run()
        assertTrue(gate.isAdaptiveEnabled())
        // The thresholds equal a default-constructed SegmentStallThresholds.
        assertEquals(SegmentStallThresholds(), gate.segmentStallThresholds())
    }
}
