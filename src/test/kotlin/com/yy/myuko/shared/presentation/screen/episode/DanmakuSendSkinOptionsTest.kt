/*
 * Tests danmakuSendSkinOptionsOf, which merges the skins published through the global
 * DanmakuSkinStoreLookup with a BenefitRepository's catalog and the user's owned benefits. Each
 * resulting option carries owned, badge, expiry text and member level ids. FakeBenefits serves a
 * fixed catalog and owned snapshot through StateFlows and answers the refresh calls with success.
 * Because the published list is global, tearDown clears it after each test and cancels the scope
 * that the options flow runs in.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.benefit.BenefitActivateResult
import com.yy.myuko.shared.domain.benefit.BenefitBadge
import com.yy.myuko.shared.domain.benefit.BenefitBuyResult
import com.yy.myuko.shared.domain.benefit.BenefitCatalog
import com.yy.myuko.shared.domain.benefit.BenefitCategory
import com.yy.myuko.shared.domain.benefit.BenefitGate
import com.yy.myuko.shared.domain.benefit.BenefitLoadState
import com.yy.myuko.shared.domain.benefit.BenefitOrderLookup
import com.yy.myuko.shared.domain.benefit.BenefitRepository
import com.yy.myuko.shared.domain.benefit.BenefitSku
import com.yy.myuko.shared.domain.benefit.BenefitSwitches
import com.yy.myuko.shared.domain.benefit.MyBenefit
import com.yy.myuko.shared.domain.benefit.MyBenefits
import com.yy.myuko.shared.domain.benefit.MyBenefitsSnapshot
import com.yy.myuko.shared.domain.benefit.ShopCategoryTree
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkin
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSkinOption
import com.yy.myuko.shared.presentation.screen.episode.danmaku.skin.DanmakuSkinStoreLookup
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The skins the danmaku send panel offers, built from the published skins, the built-in effects and the user's benefits. */
class DanmakuSendSkinOptionsTest {
    /**
     * One day in milliseconds. now is day 1000, so an expiry of now + day + 1 lies one day and 1
     * ms ahead. The test expects that to read as 2 days, so a partial day counts up.
     */
    private val day = 86_400_000L
    private val now = 1_000L * day
    /**
     * A real Default scope hosts the options flow; tearDown cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * A BenefitRepository over constant flows: the given catalog, the given owned snapshot, no
     * category tree and a Ready load state.
     */
    private class FakeBenefits(catalog: BenefitCatalog, mine: MyBenefitsSnapshot) : BenefitRepository {
        override val catalog: StateFlow<BenefitCatalog?> = MutableStateFlow(catalog)
        override val categories: StateFlow<ShopCategoryTree?> = MutableStateFlow(null)
        override val mine: StateFlow<MyBenefitsSnapshot?> = MutableStateFlow(mine)
        override val loadState: StateFlow<BenefitLoadState> = MutableStateFlow(BenefitLoadState.Ready)
        // The gate has the center switch on and the catalog ready, and it reads this fake's own
        // mine flow. Its clock reads 0, matching the snapshot's receivedAtMonoMs of 0.
        override val gate = BenefitGate(
            switches = { BenefitSwitches(center = true) },
            catalogReady = { true },
            mine = { this.mine.value },
            monotonicNowMs = { 0L },
        )
        override suspend fun refresh(): Either<DomainError, Unit> = Unit.right()
        override suspend fun refreshMine(): Either<DomainError, Unit> = Unit.right()
        override suspend fun refreshReportingSent(): Boolean = true
        // Buying, activating and order lookups must not happen while options are built, so each of
        // them throws.
        override suspend fun buy(skuId: String, orderKey: String): Either<DomainError, BenefitBuyResult> = error("not used")
        override suspend fun activate(cardId: String, orderKey: String): Either<DomainError, BenefitActivateResult> = error("not used")
        override suspend fun orderStatus(orderKey: String): Either<DomainError, BenefitOrderLookup> = error("not used")
        override suspend fun onForeground() = Unit
    }

    @After
    fun tearDown() {
        // Resets the global skin list so published skins do not leak into another test.
        DanmakuSkinStoreLookup.publish(emptyList())
        scope.cancel()
    }

    /**
     * A danmaku-skin SKU whose id, benefit key and display name are all the key. There is no coin
     * price unless one is given, and no member levels unless listed.
     */
    private fun sku(key: String, coin: Long? = null, levels: List<String> = emptyList()) =
        BenefitSku(skuId = key, benefitKey = key, category = BenefitCategory.DANMAKU_SKIN, displayName = key, coinPrice = coin, memberIncludedLevelIds = levels)

    /**
     * An owned-benefit entry for the key; only its expiry varies between uses.
     */
    private fun owned(key: String, expireAtMs: Long?) = MyBenefit(key, true, null, expireAtMs, null, emptyList())

    @Test
    fun ownedLockedMemberAndBuiltinSkinsAreOffered() = runBlocking {
        // Store skins use the bare id, while catalog and owned keys are "danmaku.skin." plus that
        // id. The expectations below tie each option to the SKU with the matching suffix.
        DanmakuSkinStoreLookup.publish(
            listOf(
                DanmakuSkin("pink", "粉色", "https://img/pink.png"),
                DanmakuSkin("gold", "金色", "https://img/gold.png"),
                DanmakuSkin("vip", "会员", "https://img/vip.png"),
            ),
        )
        // The catalog holds three skins: pink at 100 coins, gold at 300 coins, and vip free to
        // "svip" members. Only pink is owned.
        val repository = FakeBenefits(
            BenefitCatalog(listOf(sku("danmaku.skin.pink", coin = 100), sku("danmaku.skin.gold", coin = 300), sku("danmaku.skin.vip", levels = listOf("svip")))),
            MyBenefitsSnapshot(MyBenefits(now, mapOf("danmaku.skin.pink" to owned("danmaku.skin.pink", now + day + 1))), receivedAtMonoMs = 0L),
        )

        // The flow starts at null, so this waits for the first built list.
        val options: List<DanmakuSkinOption> = danmakuSendSkinOptionsOf(repository, scope).filterNotNull().first()
        val byId = options.associateBy { it.id }

        val pink = byId.getValue("pink")
        assertTrue(pink.owned)
        // An owned skin shows no price badge even though its SKU has a coin price.
        assertNull(pink.badge)
        assertEquals("2 天后到期", pink.expireText)

        val gold = byId.getValue("gold")
        assertFalse(gold.owned)
        // Not owned and priced at 300 coins, so gold gets a coin badge with that price.
        assertEquals(BenefitBadge.Coin(300), gold.badge)

        val vip = byId.getValue("vip")
        // vip has no coin price but does list member levels, so it is badged member-free and
        // carries those level ids.
        assertEquals(BenefitBadge.MemberFree, vip.badge)
        assertEquals(listOf("svip"), vip.memberLevelIds)

        // The built-in glow effect is in neither the store nor the catalog, yet it is offered as
        // owned and marked as an effect.
        val glow = byId.getValue("builtin-fx-glow")
        assertTrue(glow.owned)
        assertTrue(glow.isEffect)
        assertEquals("GLOW", glow.effect)
    }

    @Test
    fun noBenefitRepositoryOffersNoSkins() {
        // With no repository the flow's value is null at once, without waiting on the scope.
        assertNull(danmakuSendSkinOptionsOf(null, scope).value)
    }
}
