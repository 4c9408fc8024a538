/*
 * Exercises `StallPromptTracker` with buffering start/end pairs under one key. Stalls of a second
 * or more within two minutes count toward a `Count` trigger, and stall time, including a stall
 * still under way, adds up toward a `Total` trigger. Showing the prompt, a new pick sequence or an
 * inactive screen keeps the tracker from triggering.
 */
package com.yy.myuko.shared.presentation.screen.episode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StallPromptTrackerTest {
    /**
     * Reports a buffering start at `from` and its end `ms` later, both while active, and returns
     * what the end produced.
     */
    private fun StallPromptTracker.stall(key: String, from: Long, ms: Long, pickSeq: Int = 0): StallPromptTrigger? {
        onBuffering(key, true, true, from, pickSeq)
        return onBuffering(key, false, true, from + ms, pickSeq)
    }

    @Test
    fun thirdStallOfASecondTriggersCount() {
        val tracker = StallPromptTracker()
        assertNull(tracker.stall("k", 0L, 1_000L))
        // 999 ms is under a second, so this stall is not counted; the qualifying stalls are the
        // 1000, 1200 and 1000 ms ones, and the third of them triggers `Count`.
        assertNull(tracker.stall("k", 5_000L, 999L))
        assertNull(tracker.stall("k", 10_000L, 1_200L))
        assertEquals(StallPromptTrigger.Count, tracker.stall("k", 20_000L, 1_000L))
    }

    @Test
    fun stallsOlderThanTwoMinutesDropOut() {
        val tracker = StallPromptTracker()
        tracker.stall("k", 0L, 1_000L)
        tracker.stall("k", 10_000L, 1_000L)
        // Both earlier stalls lie more than two minutes back, so this one is the only stall in the
        // window and nothing triggers.
        assertNull(tracker.stall("k", 130_001L, 1_000L))
    }

    @Test
    fun aStallUnderWayReachesTheTotal() {
        val tracker = StallPromptTracker()
        tracker.stall("k", 0L, 4_000L)
        assertNull(tracker.onBuffering("k", true, true, 10_000L, 0))
        // 4000 ms already stalled plus a stall open since 10 000 ms: the 10 s total is reached
        // 6000 ms later, at 16 000.
        assertEquals(6_000L, tracker.msUntilTotal(10_000L))
        assertFalse(tracker.onTotalTimer("k", 15_000L))
        // At 15 000 the sum is 4000 + 5000 = 9000 ms, under the total; at 16 000 it reaches 10 000
        // ms.
        assertTrue(tracker.onTotalTimer("k", 16_000L))
    }

    @Test
    fun shownOrUserPickClosesTheWindowUntilTheKeyChanges() {
        val tracker = StallPromptTracker()
        tracker.markShown("k")
        assertNull(tracker.stall("k", 0L, 20_000L))
        assertTrue(tracker.isClosed("k"))
        // A different key opens a new window, where one 10 s stall alone reaches the total.
        assertEquals(StallPromptTrigger.Total, tracker.stall("k2", 30_000L, 10_000L))

        val picked = StallPromptTracker()
        picked.stall("k", 0L, 1_000L)
        // A new quality pick on the same playback: no more prompt for it.
        assertNull(picked.stall("k", 10_000L, 12_000L, pickSeq = 1))
        // Inactive (screen off, cast, picture-in-picture): the stall is not timed.
        val hidden = StallPromptTracker()
        hidden.onBuffering("k", true, false, 0L, 0)
        // Buffering reported while inactive is not timed, so even 20 s yields no trigger.
        assertNull(hidden.onBuffering("k", false, false, 20_000L, 0))
    }
}
