/*
 * Checks the welfare error predicates and the sign-in calendar helpers. The first test separates
 * errors that mean the server surely refused a write from those where the write may have gone
 * through. It also checks the no-answer and feature-not-found predicates. The second maps per-day
 * flags to cell states, then picks the default selected cell and checks yesterday's index.
 */
package com.yy.myuko.shared.domain.welfare

import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.error.isDefiniteServerRejection
import com.yy.myuko.shared.domain.welfare.error.isFeatureNotFound
import com.yy.myuko.shared.domain.welfare.error.isNoServerAnswer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WelfareRulesTest {
    /**
     * Wraps a status code as the generic HTTP network error the predicates inspect.
     */
    private fun http(code: Int) = WelfareError.Generic(GenericError.Network.Http(code))

    @Test
    fun aWriteCountsAsRefusedOnlyWhenTheServerAnsweredWithoutDoubt() {
        // HTTP 409 and an invalid promo code both count as definite refusals.
        assertTrue(http(409).isDefiniteServerRejection())
        assertTrue(WelfareError.InvalidPromoCode.isDefiniteServerRejection())
        // A timeout, a throttle or a server failure may have let the write through.
        assertFalse(http(503).isDefiniteServerRejection())
        assertFalse(http(408).isDefiniteServerRejection())
        assertFalse(WelfareError.Generic(GenericError.Network.Timeout).isDefiniteServerRejection())
        // A timeout counts as no server answer; an HTTP 500 does not.
        assertTrue(WelfareError.Generic(GenericError.Network.Timeout).isNoServerAnswer())
        assertFalse(http(500).isNoServerAnswer())
        // HTTP 404 reads as the feature not being found.
        assertTrue(isFeatureNotFound(http(404)))
    }

    @Test
    fun signInCellsAreClassifiedAndTheFirstActionableOneIsSelected() {
        val states = listOf(
            classifySignInCell(isMakeup = false, isToday = false, signed = true, doubleFlag = false, notSignedOther = false, isMilestone = false),
            classifySignInCell(isMakeup = true, isToday = false, signed = false, doubleFlag = false, notSignedOther = false, isMilestone = false),
            classifySignInCell(isMakeup = false, isToday = true, signed = true, doubleFlag = true, notSignedOther = false, isMilestone = false),
            classifySignInCell(isMakeup = false, isToday = false, signed = false, doubleFlag = false, notSignedOther = true, isMilestone = true),
        )
        // A signed past day, an unsigned makeup day, today already signed, and an unsigned
        // milestone day map to these four states in order.
        assertEquals(
            listOf(SignInCellState.Signed, SignInCellState.Makeup, SignInCellState.TodaySignedNotDoubled, SignInCellState.FutureMilestone),
            states,
        )
        // Index 1, the Makeup cell, is the first actionable one; a list of only Signed and
        // FutureNormal has none, which gives -1.
        assertEquals(1, defaultSelectedSignInIndex(states))
        assertEquals(-1, defaultSelectedSignInIndex(listOf(SignInCellState.Signed, SignInCellState.FutureNormal)))
        // Yesterday is the index just before today; with today at 0, index -1 does not count.
        assertTrue(isYesterdayCellIndex(todayIndex = 2, index = 1))
        assertFalse(isYesterdayCellIndex(todayIndex = 0, index = -1))
    }
}
