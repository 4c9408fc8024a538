/*
 * Checks the member centre's pure rules and one live reload. The first three tests build a
 * three-level catalog by hand (free at rank 0, 101 at rank 1, 103 at rank 2). They pass it to
 * targetLevel, ctaLabel, coinProgress and benefitRows as plain arguments, together with a
 * membership, plan groups and a coin balance. The last test wires the real view model through Koin
 * to an in-process BackendServer. It signs the user in on the server between two loads and expects
 * the second load to show the larger balance.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import backend.BackendServer
import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthRepositoryImpl
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.api.UserAuthApi
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.membership.di.MembershipDataModule
import com.yy.myuko.shared.data.profile.di.ProfileDataModule
import com.yy.myuko.shared.data.welfare.di.WelfareDataModule
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.RememberedCredentialStore
import com.yy.myuko.shared.domain.auth.model.RememberedCredential
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.membership.MembershipEntitlementChangeBus
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.membership.model.MemberBenefit
import com.yy.myuko.shared.domain.membership.model.MemberCapabilities
import com.yy.myuko.shared.domain.membership.model.MemberColorPalette
import com.yy.myuko.shared.domain.membership.model.MemberColorTokens
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.domain.membership.usecase.GetMembershipCatalogUseCase
import com.yy.myuko.shared.domain.profile.usecase.GetUserProfileUseCase
import com.yy.myuko.shared.domain.welfare.model.ExchangePlan
import com.yy.myuko.shared.domain.welfare.model.ExchangePlanGroup
import com.yy.myuko.shared.domain.welfare.usecase.GetVipCenterInfoUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetVipPlansUseCase
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/** The member centre's rules: the level to aim for, the CTA, the coin progress and the comparison table; and its reload against the backend stand-in. */
class MemberCenterModelsTest {
    /**
     * Blank colour tokens and capabilities. None of the rules tested here read them, so every
     * level shares these empty values.
     */
    private val tokens = MemberColorTokens("", "", "", "", "", "", "", emptyList(), emptyList(), emptyList())
    private val caps = MemberCapabilities(false, "", emptyList(), false, 0, 0, 0, false, false)

    /**
     * Builds an enabled level named "L" plus its id. Only the id, rank, free flag and benefits
     * differ between levels.
     */
    private fun level(id: String, rank: Int, free: Boolean = false, benefits: List<MemberBenefit> = emptyList()) =
        MembershipLevel(id, "L$id", "", rank, isFree = free, enabled = true, colors = MemberColorPalette(tokens, tokens),
            capabilities = caps, benefits = benefits)

    private val free = level("0", 0, free = true)
    private val vip = level("101", 1, benefits = listOf(MemberBenefit("noads", "免广告", "", emptyList())))
    private val svip = level("103", 2, benefits = listOf(
        MemberBenefit("noads", "免广告", "", emptyList()), MemberBenefit("res", "画质", "4K", emptyList())))
    /**
     * The levels are listed as free, 101, 103, and benefitRows lays out each row's cells in this
     * order.
     */
    private val catalog = MembershipCatalog(1, true, listOf(free, vip, svip))

    @Test
    fun targetAndCtaFollowTheCurrentLevel() {
        // With no membership the target is the lowest paid level, 101, and the label invites an
        // exchange.
        assertEquals(vip, targetLevel(CurrentMembership.None, catalog))
        assertEquals("兑换会员 解锁专属权益", ctaLabel(CurrentMembership.None, catalog))
        // Active on 101, the target moves one rank up to 103 and the label offers an upgrade.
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
        // Group 101 holds plans costing 1000 and 400, and group 103 one costing 900. The target
        // for no membership is 101, so the 103 group plays no part in the first two checks.
        val groups = listOf(
            ExchangePlanGroup("101", "101", "VIP", listOf(ExchangePlan("v30", "101", 720f, 1000), ExchangePlan("v7", "101", 168f, 400))),
            ExchangePlanGroup("103", "103", "SVIP", listOf(ExchangePlan("s7", "103", 168f, 900))),
        )
        // The cost is the cheapest plan of the target group, 400. With 100 coins, needed = 400 −
        // 100 = 300 and fraction = 100 / 400 = 0.25.
        val progress = coinProgress(CurrentMembership.None, catalog, groups, coinBalance = 100)!!
        assertEquals(vip, progress.targetLevel)
        assertEquals(400, progress.targetCost)
        assertEquals(300L, progress.coinsNeeded)
        assertEquals(0.25f, progress.fraction, 0.0001f)
        // A balance above the cost needs nothing more and fills the bar.
        val full = coinProgress(CurrentMembership.None, catalog, groups, coinBalance = 5000)!!
        assertEquals(0L, full.coinsNeeded)
        // The bar is capped. 5000 coins against a cost of 400 give a fraction of 1, not 12.5, and
        // a shortfall of 0, not −4600.
        assertEquals(1f, full.fraction, 0.0001f)
        // No plan for the target level: no progress to show.
        assertNull(coinProgress(CurrentMembership.None, catalog, groups.drop(1), coinBalance = 100))
    }

    @Test
    fun benefitTableMarksEachLevel() {
        // One row per benefit key found on any level. A level that lacks the key shows Dash in
        // that row.
        val rows = benefitRows(catalog)
        val res = rows.single { it.key == "res" }
        // Cells follow the catalog's level order: free, VIP, SVIP.
        assertEquals(listOf(BenefitCell.Dash, BenefitCell.Dash, BenefitCell.Text("4K")), res.cells)
        val noAds = rows.single { it.key == "noads" }
        // noads has an empty value, so the levels that have it show Check. res has the value 4K,
        // so it shows that text instead.
        assertEquals(listOf(BenefitCell.Dash, BenefitCell.Check, BenefitCell.Check), noAds.cells)
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun aReloadShowsTheNewCoinBalance() = runBlocking {
        // Main is replaced by an unconfined test dispatcher so the view model's main-dispatcher
        // work runs at once. The finally block restores it.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val server = BackendServer()
        val invoker = StandInClient.inProcess(server)
        val settings = StandInClient.newStoreSettings()
        val authSettings = AuthSettings(settings, null)
        val session = AuthSessionManager(authSettings)
        // A credential store that keeps nothing: reads return null and writes are dropped.
        val remembered = object : RememberedCredentialStore {
            override fun read(): RememberedCredential? = null
            override fun readPassword(account: String): String? = null
            override fun save(account: String, password: String) = Unit
            override fun clearPassword() = Unit
        }
        // Logs account mc01 in on the server directly and hands its user id and token to the
        // session, so later calls carry this user's bearer token.
        val login = StandInClient.loginInProcess(server, "mc01")
        val token = login["accessToken"]!!.jsonPrimitive.content
        session.onLoggedIn(login["userId"]!!.jsonPrimitive.content, token, null, null, null)
        val bus = MembershipEntitlementChangeBus()
        // The graph must exist before the view model is built, because MemberCenterViewModel takes
        // no arguments and gets its use cases from Koin. The three data modules supply what those
        // use cases get().
        startKoin {
            modules(
                module {
                    single<SemanticInvoker> { invoker }
                    single { session }
                    single<Settings.Factory> { settings }
                    single { bus }
                    single<AuthRepository> { AuthRepositoryImpl(UserAuthApi(invoker, session), session, authSettings, remembered) { null } }
                    single { LoginOverlay() }
                    single { GetMembershipCatalogUseCase(get()) }
                    single { GetVipCenterInfoUseCase(get()) }
                    single { GetVipPlansUseCase(get()) }
                    single { GetUserProfileUseCase(get()) }
                },
                WelfareDataModule, MembershipDataModule, ProfileDataModule,
            )
        }
        try {
            val vm = MemberCenterViewModel()
            // Waits up to 10 seconds for the first completed load with loading finished. The
            // counter lets the second wait tell the two loads apart.
            val first = withTimeout(10_000) { vm.state.first { it.loadCompletedCount == 1 && !it.isLoading } }
            // Signs in on the server with the same token, without going through the view model.
            // The final assertion expects this to add 10 coins.
            server.answer("signin.sign", "{}", "Bearer $token")
            // The sign-in's coins reach the member centre on its next load, as after a membership change.
            bus.emitChange()
            // Load is dispatched after the bus emits. The wait below needs the counter to reach 2,
            // so the earlier state cannot satisfy it.
            vm.dispatchAction(MemberCenterAction.Load)
            val second = withTimeout(10_000) { vm.state.first { it.loadCompletedCount == 2 && !it.isLoading } }
            assertEquals(first.coinBalance + 10, second.coinBalance)
        } finally {
            // Stopping Koin and resetting Main in finally means a failed assertion does not leave
            // the global graph and dispatcher set for the next test.
            stopKoin()
            Dispatchers.resetMain()
        }
    }
}
