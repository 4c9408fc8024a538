package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.membership.model.MemberBenefit
import com.yy.myuko.shared.domain.membership.model.MemberCapabilities
import com.yy.myuko.shared.domain.membership.model.MemberColorPalette
import com.yy.myuko.shared.domain.membership.model.MemberColorTokens
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.domain.welfare.model.ExchangePlan
import com.yy.myuko.shared.domain.welfare.model.ExchangePlanGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The member centre's rules: the level to aim for, the CTA, the coin progress and the comparison table. */
class MemberCenterModelsTest {
    private val tokens = MemberColorTokens("", "", "", "", "", "", "", emptyList(), emptyList(), emptyList())
    private val caps = MemberCapabilities(false, "", emptyList(), false, 0, 0, 0, false, false)

    private fun level(id: String, rank: Int, free: Boolean = false, benefits: List<MemberBenefit> = emptyList()) =
        MembershipLevel(id, "L$id", "", rank, isFree = free, enabled = true, colors = MemberColorPalette(tokens, tokens),
            capabilities = caps, benefits = benefits)

    private val free = level("0", 0, free = true)
    private val vip = level("101", 1, benefits = listOf(MemberBenefit("noads", "免广告", "", emptyList())))
    private val svip = level("103", 2, benefits = listOf(
        MemberBenefit("noads", "免广告", "", emptyList()), MemberBenefit("res", "画质", "4K", emptyList())))
    private val catalog = MembershipCatalog(1, true, listOf(free, vip, svip))

    @Test
    fun targetAndCtaFollowTheCurrentLevel() {
        assertEquals(vip, targetLevel(CurrentMembership.None, catalog))
        assertEquals("兑换会员 解锁专属权益", ctaLabel(CurrentMembership.None, catalog))
        val vipNow = CurrentMembership.Active(vip, null, emptyList())
        assertEquals(svip, targetLevel(vipNow, catalog))
        assertEquals("升级会员 尊享更高权益", ctaLabel(vipNow, catalog))
        // The top paid tier aims at itself and is offered a renewal.
        val svipNow = CurrentMembership.Active(svip, null, emptyList())
        assertEquals(svip, targetLevel(svipNow, catalog))
        assertEquals("续费会员 尊享专属权益", ctaLabel(svipNow, catalog))
    }

    @Test
    fun coinProgressUsesTheCheapestPlanOfTheTarget() {
        val groups = listOf(
            ExchangePlanGroup("101", "101", "VIP", listOf(ExchangePlan("v30", "101", 720f, 1000), ExchangePlan("v7", "101", 168f, 400))),
            ExchangePlanGroup("103", "103", "SVIP", listOf(ExchangePlan("s7", "103", 168f, 900))),
        )
        val progress = coinProgress(CurrentMembership.None, catalog, groups, coinBalance = 100)!!
        assertEquals(vip, progress.targetLevel)
        assertEquals(400, progress.targetCost)
        assertEquals(300L, progress.coinsNeeded)
        assertEquals(0.25f, progress.fraction, 0.0001f)
        // A balance above the cost needs nothing more and fills the bar.
        val full = coinProgress(CurrentMembership.None, catalog, groups, coinBalance = 5000)!!
        assertEquals(0L, full.coinsNeeded)
        assertEquals(1f, full.fraction, 0.0001f)
        // No plan for the target level: no progress to show.
        assertNull(coinProgress(CurrentMembership.None, catalog, groups.drop(1), coinBalance = 100))
    }

    @Test
    fun benefitTableMarksEachLevel() {
        val rows = benefitRows(catalog)
        val res = rows.single { it.key == "res" }
        // Cells follow the catalog's level order: free, VIP, SVIP.
        assertEquals(listOf(BenefitCell.Dash, BenefitCell.Dash, BenefitCell.Text("4K")), res.cells)
        val noAds = rows.single { it.key == "noads" }
        assertEquals(listOf(BenefitCell.Dash, BenefitCell.Check, BenefitCell.Check), noAds.cells)
    }
}
