package com.yy.myuko.shared.presentation.screen.episode.component

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SwitchCoverHoldTest {
    @Test
    fun heldLoadingStaysUntilTheCoverHasFaded() {
        val hold = SwitchCoverHold()
        // Covered with loading shown: the center keeps the loading overlay even once playing.
        val covered = hold.update(key = 2, cover = true, coverWithLoading = true, nowMs = 0L)
        assertEquals(SwitchCoverPhase.Covered, covered.phase)
        assertEquals(
            CenterOverlayState.Buffering,
            switchCoverCenterOverlay(CenterOverlayState.Playing, covered, CenterOverlayState.Buffering),
        )
        // The cover input drops: held, then settling, then fading with the loading overlay's alpha.
        assertEquals(SwitchCoverPhase.Holding, hold.update(2, false, false, 1_000L).phase)
        val settleAt = 1_000L + SWITCH_COVER_HOLD_MS
        assertEquals(SwitchCoverPhase.Settling, hold.update(2, false, false, settleAt).phase)
        val fading = hold.update(2, false, false, settleAt + SWITCH_COVER_SETTLE_MS + SWITCH_COVER_FADE_MS / 2)
        assertEquals(SwitchCoverPhase.Fading, fading.phase)
        assertEquals(0.5f, switchCoverOverlayAlpha(CenterOverlayState.Buffering, fading), 0.01f)
        assertEquals(1f, switchCoverOverlayAlpha(CenterOverlayState.Paused, fading), 0f)
        // Faded out: no cover, and the real overlay shows again.
        val done = hold.update(2, false, false, settleAt + SWITCH_COVER_SETTLE_MS + SWITCH_COVER_FADE_MS)
        assertFalse(done.coverShown)
        assertNull(done.wakeAtMs)
        assertEquals(
            CenterOverlayState.Playing,
            switchCoverCenterOverlay(CenterOverlayState.Playing, done, CenterOverlayState.Buffering),
        )
    }

    @Test
    fun aNewEpisodeStartsOver() {
        val hold = SwitchCoverHold()
        hold.update(1, cover = true, coverWithLoading = true, nowMs = 0L)
        hold.update(1, false, false, 10L)
        // Another key while the old cover is held: nothing carries over.
        val next = hold.update(2, cover = false, coverWithLoading = false, nowMs = 20L)
        assertFalse(next.coverShown)
        assertFalse(next.forceLoading)
        assertTrue(hold.update(2, true, false, 30L).coverShown)
    }
}
