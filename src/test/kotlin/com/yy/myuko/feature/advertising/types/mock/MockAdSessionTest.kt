/*
 * Checks that when the reward and the countdown end fall on the same tick, MockAdSession reports
 * the reward before it closes.
 */
package com.yy.myuko.feature.advertising.types.mock

import com.yy.myuko.feature.advertising.AdFillMockType
import org.junit.Assert.assertEquals
import org.junit.Test

class MockAdSessionTest {
    @Test
    fun aRewardDueOnTheClosingTickIsEarnedBeforeTheClose() {
        val events = mutableListOf<String>()
        val listener = object : MockAdListener {
            override fun onShown() {}
            override fun onRewardEarned() { events += "reward" }
            override fun onClosed() { events += "closed" }
            override fun onShowFailed(reason: String) {}
        }
        // Countdown and reward are both set to 2, so both land on the second tick; the final
        // lambda is left empty.
        val session = MockAdSession(MockAdSpec(AdFillMockType.Reward, "p1", countdownSeconds = 2, rewardSeconds = 2), listener) {}

        // The first tick leaves the ad running and returns true.
        assertEquals(true, session.tick(active = true))
        // The second tick ends the ad and returns false, with the reward earned first and the
        // close after it.
        assertEquals(false, session.tick(active = true))
        assertEquals(listOf("reward", "closed"), events)
    }
}
