package com.yy.myuko.shared.domain.playback.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SkipConfigurationTest {
    private val config = SkipConfiguration(
        isEnabled = true,
        introStartSeconds = 0,
        introEndSeconds = 90,
        outroStartSecondsBeforeEnd = 120,
        outroEndSecondsBeforeEnd = 0,
    )

    @Test
    fun skipsIntroAndOutroOnlyWhileInsideAndNotYetSkipped() {
        val duration = 2_400_000L
        assertEquals(SkipPlaybackDecision.SkipIntro(90_000L), decideSkipPlayback(config, 10_000L, duration, false, false))
        assertEquals(SkipPlaybackDecision.None, decideSkipPlayback(config, 10_000L, duration, true, false))
        assertEquals(SkipPlaybackDecision.SkipOutro(duration), decideSkipPlayback(config, duration - 60_000L, duration, true, false))
        assertEquals(SkipPlaybackDecision.None, decideSkipPlayback(config.copy(isEnabled = false), 10_000L, duration, false, false))
        // An enabled configuration whose intro ends before it starts asks for a reset.
        assertEquals(
            SkipPlaybackDecision.ResetInvalidConfiguration,
            decideSkipPlayback(config.copy(introStartSeconds = 100), 10_000L, duration, false, false),
        )
    }

    @Test
    fun shortEpisodeDropsOutroThenIntroToKeepMainContent() {
        // 300 s episode: intro 0-90 and outro the last 120 s leave 90 s, under half of it.
        val ranges = fitEpisode(config, 300_000L)
        assertEquals(0L..90_000L, ranges.intro)
        assertNull(ranges.outro)
        assertTrue(ranges.droppedOutroForMainContent)
        assertEquals(listOf(0L..90_000L), config.toAbsoluteMarkerRanges(300_000L))
    }

    @Test
    fun normalizingRejectsInvertedRangeAndTrimsTheOtherSideOnOverlap() {
        val inverted = config.copy(introStartSeconds = 100)
        assertNull(inverted.normalizeSkipConfiguration(0, null, SkipConfigurationSide.Intro, config).configuration)
        // A located intro end past its start pulls the start along.
        val located = config.copy(introStartSeconds = 100, introEndSeconds = 50)
            .normalizeSkipConfiguration(600, SkipConfigurationPoint.IntroEnd, SkipConfigurationSide.Intro, config)
        assertEquals(50, located.configuration!!.introStartSeconds)
        // Intro edited to end at 550 s of 600 overlaps the outro (from 480 s): the outro is trimmed.
        val fit = config.copy(introEndSeconds = 550)
            .normalizeSkipConfiguration(600, SkipConfigurationPoint.IntroEnd, SkipConfigurationSide.Intro, config)
        assertEquals(50, fit.configuration!!.outroStartSecondsBeforeEnd)
        assertEquals("片尾已自动调整", fit.message)
    }
}
