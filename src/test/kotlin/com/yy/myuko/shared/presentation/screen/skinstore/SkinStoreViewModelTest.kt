/*
 * Tests the skin store view model with a stub SkinsManager that offers one dark-only skin, night,
 * and makes it current when switched to. The first test applies night from light mode and expects
 * a confirm prompt. After confirming, it expects a switch to dark mode and night as the current
 * skin. The second test starts a BackendServer over HTTP whose seed sets benefit.center to 0, and
 * runs the app's switch refresh and gate probe into the global BenefitCenterSwitch. It expects the
 * store to refuse the mine items page, then resets that global state.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import backend.BackendServer
import coil3.ImageLoader
import com.yy.myuko.business.skins.api.SkinsManager
import com.yy.myuko.business.skins.data.models.BottomBarSkins
import com.yy.myuko.business.skins.data.models.HomeSkins
import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.business.skins.data.models.ThemeConfig
import com.yy.myuko.core.ui.foundation.theme.ActualDarkMode
import com.yy.myuko.core.ui.foundation.theme.DarkMode
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.benefit.BenefitOpGuard
import com.yy.myuko.shared.data.benefit.di.BenefitDataModule
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.data.config.AppUiConfigRepositoryImpl
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import com.yy.myuko.shared.domain.benefit.BenefitCenterSwitch
import com.yy.myuko.shared.domain.benefit.BenefitOpGates
import com.yy.myuko.shared.domain.benefit.BenefitSwitches
import com.yy.myuko.shared.presentation.app.launchBenefitSwitchesRefresh
import com.yy.myuko.testing.StandInClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform.getKoin
import org.koin.dsl.module

/** The skin store's apply flow: a skin of the other dark mode asks first, and confirming switches to it; with the benefit centre off the store shows its 主题 tab. */
@OptIn(ExperimentalCoroutinesApi::class)
class SkinStoreViewModelTest {
    /**
     * Its supportedDarkMode of dark is what makes applying it in light mode ask first.
     */
    private val night = SkinsConfig(
        skinsId = "night",
        skinsName = "夜色",
        supportedDarkMode = "dark",
        home = HomeSkins("https://cdn/night.png"),
        bottomBar = BottomBarSkins(""),
    )

    /** The skins feature with one server skin; switching makes it current. */
    private val skins = object : SkinsManager {
        // Backs both currentSkins and currentSkinsFlow, so a switch shows in both.
        val current = MutableStateFlow<SkinsConfig?>(null)
        override val currentSkins: SkinsConfig? get() = current.value
        override val currentSkinsFlow = current
        override val currentSkinsUserPicked: StateFlow<Boolean> = MutableStateFlow(false)
        override val serverDefaultsByMode: StateFlow<Map<ActualDarkMode, SkinsConfig>> = MutableStateFlow(emptyMap())
        override val serverDefaultExplicitModes: StateFlow<Set<ActualDarkMode>> = MutableStateFlow(emptySet())
        override val homeTemplate: StateFlow<String?> = MutableStateFlow(null)
        override val homeTemplateParams: StateFlow<Map<String, String>> = MutableStateFlow(emptyMap())
        override val themes: StateFlow<List<ThemeConfig>> = MutableStateFlow(emptyList())
        // Throws if read; the tests never draw an image.
        override val skinsImageLoader: ImageLoader get() = error("not drawn")
        override suspend fun getSkinsList(): Result<List<SkinsConfig>> = Result.success(listOf(night))
        // Whatever id is asked for, the switch returns night and makes it current.
        override suspend fun switchSkins(skinsId: String?): Result<SkinsConfig> =
            Result.success(night).also { current.value = night }
        override suspend fun refreshCurrentSkins(): Result<SkinsConfig?> = Result.success(current.value)
        override suspend fun restoreAndRefresh(): Result<SkinsConfig?> = Result.success(current.value)
    }

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // The view model takes SkinsManager from Koin. The second test loads more modules into
        // this same graph.
        startKoin { modules(module { single<SkinsManager> { skins } }) }
    }

    @After
    fun tearDown() {
        stopKoin()
        Dispatchers.resetMain()
    }

    @Test
    fun applyingASkinOfTheOtherModeAsksFirstThenSwitches() = runBlocking {
        val viewModel = SkinStoreViewModel(
            snapshot = AccountSnapshot("skinStoreSkinsTest", SkinStoreSnap.serializer(), { null }, null),
        )
        // Waits until the list from getSkinsList has reached the state before acting on it.
        withTimeout(5_000) { viewModel.state.first { it.skinsList == listOf(night) } }

        // Collection of exactly two effects starts in async before any action, and
        // awaitSubscription is called before dispatching.
        val effects = async { viewModel.sideEffects.take(2).toList() }
        viewModel.awaitSubscription()
        // currentIsDark is false while the skin is dark-only, so the store prompts before
        // applying; the prompt carries the skin id and true.
        viewModel.dispatchAction(SkinStoreAction.ApplySkin("night", currentIsDark = false))
        // Confirming emits the switch to Dark and calls switchSkins, which sets the current skin
        // that the state then reports.
        viewModel.dispatchAction(SkinStoreAction.ConfirmApplySkin("night"))

        assertEquals(
            listOf(SkinStoreEffect.ShowModeChangeConfirm("night", true), SkinStoreEffect.SwitchDarkMode(DarkMode.Dark)),
            withTimeout(5_000) { effects.await() },
        )
        assertEquals("night", withTimeout(5_000) { viewModel.state.first { it.currentSkinId != null } }.currentSkinId)
    }

    /** A seed with `benefit.center` 0: the start reads the switch and the server offers no benefit ops, so the store is neither the centre nor 我的道具 and shows its 主题 tab. */
    @Test
    fun aServerWithTheBenefitCentreOffLeadsTheStoreToItsThemesTab() = runBlocking {
        // Reads the bundled seed and replaces its benefit.center value "1" with "0". The server is
        // started for HTTP and stopped in finally.
        val seed = BackendServer::class.java.getResource("/backend/seed.json")!!.readText()
        val server = BackendServer(seed.replace("\"benefit.center\": \"1\"", "\"benefit.center\": \"0\"")).apply { start() }
        try {
            val invoker = StandInClient.overHttp(server)
            // Adds the invoker and BenefitDataModule to the graph from setUp, so BenefitOpGuard
            // can be resolved.
            getKoin().loadModules(listOf(module { single<SemanticInvoker> { invoker } }, BenefitDataModule))
            // join waits until the refresh has read the client config and updated
            // BenefitCenterSwitch, so the switch is read only after that.
            launchBenefitSwitchesRefresh(this, AppUiConfigRepositoryImpl(ClientConfigApi(invoker))).join()
            // The gate probe runs after the switch refresh and before the assertions.
            getKoin().get<BenefitOpGuard>().gates()
            assertFalse(BenefitCenterSwitch.switches.value.center)
            assertFalse(mineItemsPageAllowed())
        } finally {
            server.stop()
            // BenefitCenterSwitch is process-wide state, so its switches and gates are reset to no
            // config and unprobed for later tests, even when an assertion fails.
            BenefitCenterSwitch.update(BenefitSwitches.noConfig)
            BenefitCenterSwitch.updateOpGates(BenefitOpGates.Unprobed)
        }
    }
}
