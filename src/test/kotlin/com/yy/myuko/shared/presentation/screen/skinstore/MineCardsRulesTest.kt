/*
 * Checks three pure rules of the mine cards page: which load phase it shows, whether its cards
 * need a timer, and how long until the next tick.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitLoadState
import com.yy.myuko.shared.domain.benefit.CardInstance
import com.yy.myuko.shared.domain.benefit.CardInstanceStatus
import com.yy.myuko.shared.domain.benefit.MyBenefits
import com.yy.myuko.shared.domain.benefit.MyBenefitsSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MineCardsRulesTest {
    private val snapshot = MyBenefitsSnapshot(MyBenefits(0L, emptyMap()), 0L)

    /**
     * Only the status and the activate-before deadline vary between cards.
     */
    private fun card(status: CardInstanceStatus, activateBeforeMs: Long? = null) =
        CardInstance("c", "sku", status, null, null, null, null, activateBeforeMs, null, null)

    @Test
    fun loadPhaseFollowsLoginThenSnapshotThenLoadState() {
        // A false third argument gives LoggedOut even with a snapshot present. Otherwise a
        // snapshot gives Ready even after a failed load. Without a snapshot, Failed with a null
        // third argument and Idle both give Loading, while Ready gives Failed.
        assertEquals(MineLoadUi.LoggedOut, mineLoadUi(snapshot, BenefitLoadState.Ready, false))
        assertEquals(MineLoadUi.Ready, mineLoadUi(snapshot, BenefitLoadState.Failed, null))
        assertEquals(MineLoadUi.Loading, mineLoadUi(null, BenefitLoadState.Failed, null))
        assertEquals(MineLoadUi.Loading, mineLoadUi(null, BenefitLoadState.Idle, true))
        assertEquals(MineLoadUi.Failed, mineLoadUi(null, BenefitLoadState.Ready, true))
    }

    @Test
    fun onlyActiveCardsOrUnusedCardsWithDeadlineTick() {
        // Active cards tick. Unused cards tick only when they have a deadline, and expired cards
        // do not tick even with one.
        assertTrue(mineCardsNeedTick(listOf(card(CardInstanceStatus.ACTIVE))))
        assertTrue(mineCardsNeedTick(listOf(card(CardInstanceStatus.UNUSED, activateBeforeMs = 5L))))
        assertFalse(mineCardsNeedTick(listOf(card(CardInstanceStatus.UNUSED), card(CardInstanceStatus.EXPIRED, 5L))))
    }

    @Test
    fun tickAlignsToNextMinuteAtLeastOneSecond() {
        assertEquals(60_000L, mineCardsNextTickDelayMs(null))
        // 135,000 is 15,000 past a whole minute, so the next minute is 45,000 away. 59,500 leaves
        // 500, which is raised to the 1,000 minimum. null gives a full minute.
        assertEquals(45_000L, mineCardsNextTickDelayMs(120_000L + 15_000L))
        assertEquals(1_000L, mineCardsNextTickDelayMs(59_500L))
    }
}
