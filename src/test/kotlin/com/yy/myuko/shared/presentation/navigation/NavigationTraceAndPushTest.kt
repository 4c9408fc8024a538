/*
 * Checks `NavReentryTrace`, which numbers navigation triggers and times later marks from the
 * latest one. It also checks the shared episode-push clock, which is kept per from/to pair until
 * forgotten and reports settled only for its target.
 */
package com.yy.myuko.shared.presentation.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationTraceAndPushTest {
    @Test
    fun reentryTraceNumbersPushesAndTimesMarksFromTheLatestPush() {
        var now = 100L
        val lines = mutableListOf<String>()
        val trace = NavReentryTrace(elapsedMillis = { now }, emit = { lines += it })
        // Before any trigger, the mark has seq 0 and kind launch, and counts from time 0: 100 ms.
        trace.mark("first_frame")
        assertEquals("launch", trace.lastTriggerKind)
        // `routeLabel` keeps only the last name of the dotted path and drops the argument and
        // query: "a.b.Home/42?x=1" gives "Home".
        trace.trigger("tap", from = NavReentryTrace.routeLabel("a.b.Home/42?x=1"), to = "Episode")
        now = 130L
        // 130 − 100 = 30 ms since the tap; the extra "ok" is added at the end of the line.
        trace.mark("episode_frame", "ok")
        assertEquals(
            listOf(
                "first_frame seq=0 kind=launch sinceTriggerMs=100",
                "nav_trigger seq=1 kind=tap from=Home to=Episode",
                "episode_frame seq=1 kind=tap sinceTriggerMs=30 ok",
            ),
            lines,
        )
    }

    @Test
    fun episodePushSharesOneClockPerPairAndSettlesOnlyItsTarget() {
        val clock = episodePushStartClockFor("a", "b")
        // The same pair returns the same clock.
        assertSame(clock, episodePushStartClockFor("a", "b"))
        assertFalse(isEpisodePushVisuallySettled("b"))
        // Past the 300 ms tween the clock settles; the first frame it sees is its start.
        clock.tweenNanos(5_000_000L, 300_000_000L, 460_000_000L)
        assertFalse(clock.settled)
        // At 305 ms the clock is 300 ms past its start, so it returns the full tween, 300 000 000
        // ns, and now counts as settled.
        assertEquals(300_000_000L, clock.tweenNanos(305_000_000L, 300_000_000L, 460_000_000L))
        assertTrue(isEpisodePushVisuallySettled("b"))
        // Settled applies to the target "b" only, not to the source "a".
        assertFalse(isEpisodePushVisuallySettled("a"))
        forgetEpisodePush()
        assertFalse(isEpisodePushVisuallySettled("b"))
        // After `forgetEpisodePush` the pair gets a new clock.
        assertNotSame(clock, episodePushStartClockFor("a", "b"))
    }
}
