/*
 * Checks the precedence of the perf sampling inputs and how the remote wave draw switch value is
 * read.
 */
package com.yy.myuko.shared.data.perf

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PerfSampleGateTest {
    @Test
    fun debugBuildThenOverrideThenRemoteSwitchThenRollDecide() {
        val on = PerfSampleConfig(enabled = true, prodPermille = 10)
        val off = on.copy(enabled = false)
        assertEquals(PerfSampleGate.INTERVAL_MS, PerfSampleGate.intervalMs(true, false, off, 999))
        // An override of false wins over an enabled config.
        assertNull(PerfSampleGate.intervalMs(false, false, on, 0))
        assertEquals(PerfSampleGate.INTERVAL_MS, PerfSampleGate.intervalMs(false, true, off, 999))
        // With no override a disabled config does not sample.
        assertNull(PerfSampleGate.intervalMs(false, null, off, 0))
        assertEquals(PerfSampleGate.INTERVAL_MS, PerfSampleGate.intervalMs(false, null, on, 9))
        // With prodPermille 10 a roll of 9 samples and 10 does not: the roll must be below the
        // permille.
        assertNull(PerfSampleGate.intervalMs(false, null, on, 10))
    }

    @Test
    fun remoteSwitchIsOffOnlyForZeroOrTheDebugOverride() {
        assertEquals(true, PerfWaveDrawSwitch.enabled(null, debugOff = false))
        // The value is trimmed before comparing, and here 0 turns it off while "false" leaves it
        // on.
        assertEquals(false, PerfWaveDrawSwitch.enabled(mapOf("perf.wave_draw.enabled" to " 0 "), debugOff = false))
        assertEquals(true, PerfWaveDrawSwitch.enabled(mapOf("perf.wave_draw.enabled" to "false"), debugOff = false))
        assertEquals(false, PerfWaveDrawSwitch.enabled(mapOf("perf.wave_draw.enabled" to "1"), debugOff = true))
    }
}
