/*
 * Drives the welfare use cases and WelfareRepositoryImpl end to end against a backend server
 * shared by the class. One per-name settings store backs the session, the welfare cache and the
 * page cache. Logging in through the session switches which account the API calls act for. The
 * repository reads the entitlement bus's revision as its membership version and counts each
 * invalidation it asks for. The tests cover sign-in, wallet, VIP purchase, card redemption,
 * invites, and when a cached task list is fetched again.
 */
package com.yy.myuko.shared.data.welfare

import arrow.core.getOrElse
import backend.BackendServer
import com.yy.myuko.shared.data.cardredeem.api.CardRedeemApi
import com.yy.myuko.shared.data.welfare.api.WelfareApi
import com.yy.myuko.shared.data.welfare.local.WelfareCacheSettings
import com.yy.myuko.shared.data.welfare.local.WelfarePageCacheSettings
import com.yy.myuko.shared.domain.cardredeem.usecase.CardRedeemUseCase
import com.yy.myuko.shared.domain.membership.MembershipEntitlementChangeBus
import com.yy.myuko.shared.domain.welfare.error.isDefiniteServerRejection
import com.yy.myuko.shared.domain.welfare.model.TaskType
import com.yy.myuko.shared.domain.welfare.usecase.GetVipCenterInfoUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetWalletInfoUseCase
import com.yy.myuko.shared.domain.welfare.usecase.SignInUseCase
import com.yy.myuko.shared.domain.welfare.usecase.SubscribeWithCoinsUseCase
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The welfare use cases through WelfareRepositoryImpl and WelfareApi against the backend stand-in. */
class WelfareRepositoryTest {
    /**
     * All calls go over HTTP to the shared server started in the companion object.
     */
    private val invoker = StandInClient.overHttp(server)
    /**
     * One store for the session and both caches, so they all see the same stored data.
     */
    private val settings = StandInClient.storePerNameSettings()
    private val session = StandInClient.session(settings)
    /**
     * Counts membershipInvalidationHandler calls; the purchase test expects at least one.
     */
    private var membershipStaleMarks = 0
    /**
     * emitChange bumps revision; the repository reads it through membershipVersionProvider to
     * decide whether cached data is still current.
     */
    private val entitlementChanges = MembershipEntitlementChangeBus()
    private val repository = WelfareRepositoryImpl(
        api = WelfareApi(invoker, session),
        cache = WelfareCacheSettings(settings),
        authSession = session,
        pageCache = WelfarePageCacheSettings(settings),
        membershipVersionProvider = { entitlementChanges.revision.value },
        membershipInvalidationHandler = { membershipStaleMarks++ },
    )

    /**
     * Each test logs in a different account, so server-side state such as coins, sign-ins and
     * orders does not leak between tests.
     */
    private suspend fun login(account: String) = StandInClient.login(invoker, session, account)

    @Test
    fun signInCreditsTheWalletOnceADay() = runBlocking {
        // A guest reads the task list too (the page shows guests the register task).
        assertTrue(repository.getTaskCenterInfo(forceRefresh = true).getOrElse { error("$it") }.tasks.any { it.taskType == TaskType.Register })
        login("welfare-sign")
        // A first sign-in pays 10 coins and starts the streak at 1.
        val signed = SignInUseCase(repository)().getOrElse { error("$it") }
        assertEquals(10L, signed.rewardAmount)
        assertEquals(1, signed.newSignDays)
        // forceRefresh reads the balance from the server, not from a cached wallet.
        assertEquals(10L, GetWalletInfoUseCase(repository)(forceRefresh = true).getOrElse { error("$it") }.coinBalance)
        // A second sign-in the same day is refused by the server, and the wallet stays as it was.
        assertTrue(SignInUseCase(repository)().leftOrNull()!!.isDefiniteServerRejection())
        // A cached read after the refused sign-in still shows 10.
        assertEquals(10L, GetWalletInfoUseCase(repository)().getOrElse { error("$it") }.coinBalance)
        val calendar = repository.getSignInRewardPreview().getOrElse { error("$it") }
        assertTrue(calendar.todaySigned)
        assertTrue(calendar.days.first { it.isToday }.signed)
        // After these reads the page snapshot exists, and its reward preview already shows today
        // as signed.
        assertTrue(repository.getWelfarePageSnapshot()!!.rewardPreview!!.value.todaySigned)
    }

    @Test
    fun vipCentreLoadsAndCoinsBuyAPlanOncePerKey() = runBlocking {
        login("welfare-vip")
        // forceRefresh makes sure the starting state comes from the server.
        val before = GetVipCenterInfoUseCase(repository)(forceRefresh = true).getOrElse { error("$it") }
        assertFalse(before.isVip)
        // Takes a plan id and an idempotency key; the same key must never buy twice.
        val subscribe = SubscribeWithCoinsUseCase(repository)
        // No coins yet: the server refuses, and nothing is granted.
        assertTrue(subscribe("p0", "k-0").leftOrNull()!!.isDefiniteServerRejection())
        // Activity a1 is claimable now; claiming it gives the coins the purchase below spends.
        assertTrue(repository.getWelfareHub().getOrElse { error("$it") }.activities.first { it.id == "a1" }.isClaimable(System.currentTimeMillis()))
        repository.claimActivity("a1", null).getOrElse { error("$it") }
        // A new key with enough coins grants VIP, and this first use is not a duplicate.
        val bought = subscribe("p0", "k-1").getOrElse { error("$it") }
        assertTrue(bought.vipGranted && !bought.duplicate)
        // Repeating key k-1 reports a duplicate. The balance of 0 shows the plan was charged only
        // once.
        assertTrue(subscribe("p0", "k-1").getOrElse { error("$it") }.duplicate)
        assertEquals(0L, repository.getWalletInfo(true).getOrElse { error("$it") }.coinBalance)
        // The order can be looked up by its idempotency key.
        assertTrue(repository.getExchangeOrderStatus("k-1").getOrElse { error("$it") }.found)
        assertTrue(membershipStaleMarks >= 1)
        // A read without forceRefresh already shows VIP and the new level after the purchase.
        val after = GetVipCenterInfoUseCase(repository)().getOrElse { error("$it") }
        assertTrue(after.isVip)
        assertEquals("vip", after.currentLevelId)
    }

    @Test
    fun aCardRedeemsOnceForCoinsOrVipTime() = runBlocking {
        login("welfare-card")
        // Card redemption uses its own API over the same invoker and session, not the welfare
        // repository.
        val cards = CardRedeemUseCase(CardRedeemApi(invoker, session))
        val coin = cards.queryInfo("COIN-100-AAAA", null).getOrElse { error("$it") }
        // Status 1 opens the app's confirm; redeemType 2 is coins.
        assertEquals(1 to 2, coin.status to coin.redeemType)
        // Calling the use case redeems the card; this one credits 100 coins.
        assertEquals(100L, cards("COIN-100-AAAA", null).getOrElse { error("$it") }.coinAmount)
        // After redemption the same card reports status 2.
        assertEquals(2, cards.queryInfo("COIN-100-AAAA", null).getOrElse { error("$it") }.status)
        // A second redemption of a used card fails, as does a query for an unknown code.
        assertTrue(cards("COIN-100-AAAA", null).isLeft())
        assertTrue(cards.queryInfo("NO-SUCH-CARD", null).isLeft())
        // The card's 100 coins can be seen through the welfare repository's wallet.
        assertEquals(100L, repository.getWalletInfo(true).getOrElse { error("$it") }.coinBalance)
        val vip = cards.queryInfo("VIP-7-BBBB", null).getOrElse { error("$it") }
        // redeemType 1 is the VIP-time card; redeeming it makes the VIP centre report VIP.
        assertEquals(1 to 1, vip.status to vip.redeemType)
        cards("VIP-7-BBBB", null).getOrElse { error("$it") }
        assertTrue(GetVipCenterInfoUseCase(repository)(forceRefresh = true).getOrElse { error("$it") }.isVip)
    }

    @Test
    fun aCachedTaskListIsFetchedAgainAfterAnEntitlementChange() = runBlocking {
        login("welfare-cached")
        // This load fills the task list cache with a balance of 0.
        assertEquals(0L, repository.getTaskCenterInfo(forceRefresh = false).getOrElse { error("$it") }.coinBalance)
        // 100 coins come in (新人礼包 here; a coin card on the card page), and the card page's membership
        // refresh tells of the change: the 福利 tab's next load, within the cache's minute, shows the new balance.
        repository.claimActivity("a1", null).getOrElse { error("$it") }
        // Bumps the revision the repository compares against, so the next non-forced load ignores
        // the cached list.
        entitlementChanges.emitChange()
        assertEquals(100L, repository.getTaskCenterInfo(forceRefresh = false).getOrElse { error("$it") }.coinBalance)
    }

    @Test
    fun aHubClaimAndAnInviteBindShowInTheCachedTaskListsBalance() = runBlocking {
        login("welfare-inviter")
        // The inviter's code is kept, then the session switches to the invitee who binds it.
        val code = repository.getInviteInfo().getOrElse { error("$it") }.myInviteCode
        login("welfare-invitee")
        assertEquals(0L, repository.getTaskCenterInfo(forceRefresh = false).getOrElse { error("$it") }.coinBalance)
        // Within the cache's minute and with no entitlement change, the 福利 tab's next load shows each credit.
        repository.claimActivity("a1", null).getOrElse { error("$it") }
        // No entitlement change here, yet the claim's 100 coins show up on a non-forced load.
        assertEquals(100L, repository.getTaskCenterInfo(forceRefresh = false).getOrElse { error("$it") }.coinBalance)
        repository.bindInviteCode(code).getOrElse { error("$it") }
        // Binding the invite adds 30 to the invitee's 100.
        assertEquals(130L, repository.getTaskCenterInfo(forceRefresh = false).getOrElse { error("$it") }.coinBalance)
    }

    companion object {
        /**
         * One server for the class; it is started before the first test and stopped after the
         * last.
         */
        private val server = BackendServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
