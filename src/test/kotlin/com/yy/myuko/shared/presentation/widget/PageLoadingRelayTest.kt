/*
 * Checks PageLoadingRelay's appear delays: 300 by default, 0 while an earlier loader is shown or
 * drawn, and back to 300 two frames after a drawn loader hides. The relay runs on runTest's
 * scheduler with a BroadcastFrameClock, so the test steps coroutines with runCurrent and frames
 * with sendFrame.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.runtime.BroadcastFrameClock
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class PageLoadingRelayTest {
    private val clock = BroadcastFrameClock()

    /**
     * Sharing testScheduler lets runCurrent drive the relay's coroutines.
     */
    private fun TestScope.relay() = PageLoadingRelay(TestScope(testScheduler + clock))

    @Test
    fun aShownLoaderHandsTheNextOneAZeroDelayForTwoFramesAfterItEnds() = runTest {
        val relay = relay()
        assertEquals(300L, relay.appearDelayMs)
        relay.markShown()
        assertEquals(0L, relay.appearDelayMs)
        // Only a drawn loader relays to a caller that waits for the draw.
        assertEquals(300L, relay.drawnAppearDelayMs)
        relay.markDrawn()
        assertEquals(0L, relay.drawnAppearDelayMs)

        relay.markHidden(afterDrawn = true)
        // runCurrent lets the pending release start waiting on the clock first, because
        // BroadcastFrameClock resumes only the waiters present when a frame is sent.
        testScheduler.runCurrent()
        clock.sendFrame(1L)
        testScheduler.runCurrent()
        assertEquals(0L, relay.appearDelayMs)
        clock.sendFrame(2L)
        testScheduler.runCurrent()
        assertEquals(300L, relay.appearDelayMs)
        assertEquals(300L, relay.drawnAppearDelayMs)
    }

    @Test
    fun aLoaderThatEndsBeforeItsDrawRelaysNothing() = runTest {
        val relay = relay()
        relay.markShown()
        relay.markHidden()
        assertEquals(300L, relay.appearDelayMs)

        // A new show cancels the pending release of an earlier end.
        relay.markShown()
        relay.markHidden(afterDrawn = true)
        relay.markShown()
        repeat(3) { clock.sendFrame(it.toLong()); testScheduler.runCurrent() }
        assertEquals(0L, relay.appearDelayMs)
    }
}
