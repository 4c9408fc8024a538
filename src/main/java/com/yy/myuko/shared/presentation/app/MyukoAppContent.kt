/*
 * Builds the app's root composition, in which navigation sits under a splash overlay and a
 * mandatory update host, all stacked in one Box. The login use case is read from the Koin root
 * scope, and its synchronous current value seeds a gate that keeps navigation out of the
 * composition until login is no longer Unknown. The overlay phase comes from the splash animation
 * flag and the cold-start release flag. It is combined with the mandatory hold into
 * overlayCompleted, which is published through LocalOverlayCompleted and also holds back the link
 * collectors and prompt hosts. AppNavigationSafeArea and DrawBehindAppNavigationBarEffect share
 * one state object through a private composition local: descendants register token-keyed requests,
 * and the area pads only when that state asks it to.
 */
package com.yy.myuko.shared.presentation.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.core.platform.Platform
import com.yy.myuko.core.platform.currentPlatform
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.layout.ProvideAppWindowSize
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.usecase.AcknowledgeSessionInvalidationUseCase
import com.yy.myuko.shared.domain.auth.usecase.ObserveLoginStateUseCase
import com.yy.myuko.shared.domain.auth.usecase.ObserveSessionInvalidationsUseCase
import com.yy.myuko.shared.domain.login.AccountNoticeOverlay
import com.yy.myuko.shared.domain.pcscan.PcScanExternalLink
import com.yy.myuko.shared.domain.push.PushClickLink
import com.yy.myuko.shared.presentation.follow.FollowNotifyPromptHost
import com.yy.myuko.shared.presentation.navigation.AppNavigation
import com.yy.myuko.shared.presentation.navigation.rememberNavigatorTemplateActionHost
import com.yy.myuko.shared.presentation.navigation.TemplateActionOrigin
import com.yy.myuko.shared.presentation.phoneconfirm.PhoneConfirmHost
import com.yy.myuko.shared.presentation.screen.main.home.ProvideHomeChromeHeldForSplash
import com.yy.myuko.shared.presentation.screen.main.home.HomeColdStartPreload
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.RecommendCardSplashPrewarm
import com.yy.myuko.shared.presentation.screen.splash.SplashFirstFrameGate
import com.yy.myuko.shared.presentation.screen.splash.SplashScreen
import com.yy.myuko.shared.presentation.widget.rememberDeferredUntilFrames

import kotlinx.coroutines.flow.Flow

import org.koin.mp.KoinPlatform

// Whether the startup overlay has completed. Defaults to false until the app content provides it.
val LocalOverlayCompleted = compositionLocalOf { false }

// Safe-area state of the enclosing AppNavigationSafeArea, or null outside of one.
private val LocalAppNavigationSafeAreaState = staticCompositionLocalOf<AppNavigationSafeAreaState?> {
    null
}

/**
 * Pads navigation content by the given system insets unless a descendant asks to draw behind the navigation bar.
 */
@Composable
fun AppNavigationSafeArea(
    modifier: Modifier = Modifier,
    insets: WindowInsets = if (currentPlatform() is Platform.Android) {
        // On Android only the horizontal and bottom system-bar insets are applied, so the top
        // inset is left to the content.
        MyukoWindowInsets.systemBars.only(
            WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom,
        )
    } else {
        // Other platforms get zero insets, so the area adds no padding there.
        WindowInsets(0, 0, 0, 0)
    },
    content: @Composable () -> Unit,
) {
    // Remembered per area, so requests registered by descendants persist across recompositions;
    // the padding switches between the insets and zero depending on its flag.
    val state = remember { AppNavigationSafeAreaState() }

    Box(
        modifier = modifier.windowInsetsPadding(
            if (state.shouldConsumeNavigationBarInsets) insets else WindowInsets(0, 0, 0, 0)
        ),
        contentAlignment = Alignment.TopStart,
    ) {
        CompositionLocalProvider(
            LocalAppNavigationSafeAreaState provides state,
            content = content,
        )
    }
}

/**
 * Keeps the content out of the composition until the login state is resolved (no longer Unknown).
 */
@Composable
fun AuthenticationStartupGate(
    loginStateFlow: Flow<LoginState>,
    initialLoginState: LoginState,
    trace: AuthStartupGateTrace? = null,
    content: @Composable () -> Unit,
) {
    // Starting from initialLoginState means that if the synchronously read state is already
    // resolved, content composes on the first frame without waiting for the flow.
    val loginState by loginStateFlow.collectAsState(initial = initialLoginState)
    // Called on every recomposition of the gate with the current state, including Unknown.
    trace?.onLoginState(loginState)
    // If the state returns to Unknown later, the content leaves the composition again.
    if (loginState !is LoginState.Unknown) {
        content()
    }
}

/**
 * Asks the enclosing AppNavigationSafeArea to let this caller draw behind the navigation bar while it is composed.
 */
@Composable
fun DrawBehindAppNavigationBarEffect(enabled: Boolean) {
    val state = LocalAppNavigationSafeAreaState.current
    // A remembered identity that tells this caller's request apart from others registered in the
    // same area.
    val token = remember { Any() }

    // Because enabled is a key, a change disposes the old effect, which clears the request, and
    // then the new run registers the new value.
    DisposableEffect(state, token, enabled) {
        // Outside an AppNavigationSafeArea the state is null and the call is skipped.
        state?.setDrawBehindNavigationBar(token, enabled)
        onDispose {
            // Clearing on dispose releases the request when the caller leaves the composition.
            state?.setDrawBehindNavigationBar(token, false)
        }
    }
}

/**
 * Composes the app root: the splash overlay, the startup login gate, navigation and the app-level hosts.
 */
@Composable
fun MyukoAppContent() {
    val navigator = LocalNavigator.current
    // Supplies the startRoute handed to AppNavigation below.
    val appState = viewModel { AppViewModel() }.stateCollectAsStateWithLifecycle()
    // The startup gate waits for the first resolved login state.
    val loginStateUseCase = remember {
        // Resolved once per composition entry, because this remember has no keys.
        KoinPlatform.getKoin().scopeRegistry.rootScope
            .get<ObserveLoginStateUseCase>()
    }
    // The flow is created once, so collectAsState does not restart collection on recomposition.
    val loginStateFlow = remember { loginStateUseCase() }
    // This one snapshot both seeds the gate and decides the argument for the cold-start preload.
    val startupLoginState = remember(loginStateUseCase) { loginStateUseCase.current() }
    // Session invalidations are routed through the navigator by one app-scoped coordinator.
    val coordinator: AppSessionNavigationCoordinator = remember(navigator) {
        // Keyed on the navigator, so a different navigator gets a new coordinator.
        val scope = KoinPlatform.getKoin().scopeRegistry.rootScope
        AppSessionNavigationCoordinator(
            observeSessionInvalidations = scope.get<ObserveSessionInvalidationsUseCase>(),
            acknowledgeSessionInvalidation = scope.get<AcknowledgeSessionInvalidationUseCase>(),
            navigator = navigator,
            accountNotice = scope.get<AccountNoticeOverlay>(),
        )
    }
    // The authenticated route is not composed until the cold-start home is released.
    val coldStartReleased: State<Boolean> = rememberColdStartHomeReleased()
    // A keyless remember makes this call run once, when MyukoAppContent first enters the
    // composition.
    remember {
        ColdStartHomeStaging.onActivityUp()
    }
    remember {
        // The preload runs only if the home has not been composed yet. Its argument says whether
        // login was already resolved at startup.
        if (!SplashFirstFrameGate.isHomeComposed()) {
            HomeColdStartPreload.start(startupLoginState !is LoginState.Unknown)
        }
    }
    if (coldStartReleased.value) {
        // Observation begins only after the cold start is released and is restarted whenever the
        // coordinator instance changes.
        LaunchedEffect(coordinator) { coordinator.observe() }
    }

    // Set only by SplashScreen's onAnimationFinished callback.
    val splashFinished = remember { mutableStateOf(false) }
    // The phase is None only when splashOverlayFinished returns true for the current splash flag
    // and release flag; in every other case it is Splash.
    val overlayPhase = if (splashOverlayFinished(splashFinished.value, coldStartReleased.value)) OverlayPhase.None else OverlayPhase.Splash

    // The mandatory update and phone confirm hosts mount two frames after the first composition.
    val mountPhaseEnabled = rememberDeferredUntilFrames(2, Unit)
    // A mandatory update hold keeps the overlay from counting as completed.
    val mandatoryHold by MandatoryHoldSignal.holding.collectAsState()
    // Example: the splash has finished (None) but an update hold is active, so overlayCompleted is
    // false and the links and prompts keep waiting.
    val overlayCompleted = overlayPhase == OverlayPhase.None && !mandatoryHold

    ProvideAppWindowSize {
        CompositionLocalProvider(LocalOverlayCompleted provides overlayCompleted) {
            // Box draws its children in declaration order, so SplashScreen and
            // MandatoryUpdateHost, declared after the gate, layer above the navigation.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MyukoTheme.colorScheme.bgColorPage),
                contentAlignment = Alignment.TopStart,
            ) {
                AuthenticationStartupGate(
                    loginStateFlow = loginStateFlow,
                    initialLoginState = startupLoginState,
                    trace = AuthStartupGateTrace.process,
                ) {
                    // While the phase is Splash, touches are swallowed so the navigation
                    // underneath cannot receive input through the overlay.
                    AppNavigationSafeArea(
                        modifier = Modifier
                            .fillMaxSize()
                            .blockTouchesWhileSplash(overlayPhase == OverlayPhase.Splash),
                    ) {
                        // Until the release, the safe area stays empty.
                        if (coldStartReleased.value) {
                            ProvideHomeChromeHeldForSplash(heldForSplash = overlayCompleted) {
                                AppNavigation(
                                    rootNavigator = navigator,
                                    startRoute = appState.value.startRoute,
                                )
                            }
                        }
                    }
                    // Scan links are accepted once the overlay has completed.
                    if (overlayCompleted) {
                        // Starts when overlayCompleted becomes true. If a mandatory hold turns it
                        // false, the effect leaves the composition and collection is cancelled,
                        // and a fresh collector starts when it returns.
                        LaunchedEffect(Unit) { PcScanExternalLink.pending.collect(ScanLinkCollector(navigator)) }
                    }
                    // Push click links are routed once the overlay has completed.
                    if (overlayCompleted) {
                        PushClickLinkEffect(navigator)
                    }
                    if (overlayCompleted) {
                        FollowNotifyPromptHost()
                    }
                    // Mounted after the frame deferral, not after the overlay; overlay readiness
                    // is passed in separately as overlayCompleted.
                    if (mountPhaseEnabled.value) {
                        PhoneConfirmHost(overlayCompleted = overlayCompleted)
                    }
                }
                if (coldStartReleased.value) {
                    // SideEffect runs after every applied composition while released, so
                    // onHomeComposed can be called more than once.
                    SideEffect { ColdStartHomeStaging.onHomeComposed() }
                }
                // Runs once the splash overlay is gone.
                if (overlayPhase == OverlayPhase.None) {
                    // Launched each time the phase becomes None; if the phase flips back, this
                    // effect is cancelled.
                    LaunchedEffect(Unit) { noOverlayEffect() }
                }
                // Prewarms recommend cards while the splash is still showing.
                if (coldStartReleased.value && overlayPhase == OverlayPhase.Splash) {
                    // Composed only in the window after the release while the splash still covers
                    // the screen.
                    RecommendCardSplashPrewarm()
                }
                // Composed regardless of phase; its only link to this code is setting
                // splashFinished.
                SplashScreen(
                    onAnimationFinished = { splashFinished.value = true },
                )
                // Mirrors the mandatory update host's hold into MandatoryHoldSignal.
                if (mountPhaseEnabled.value) {
                    // The hold flag is written to the shared flow that is collected above into
                    // mandatoryHold, so a hold holds back overlayCompleted.
                    MandatoryUpdateHost(
                        onHoldingChange = { MandatoryHoldSignal.holding.value = it },
                    )
                }
            }
        }
    }
}

/**
 * Collects pending push click links and hands each one to a template action host
 * for external deep links.
 */
@Composable
private fun PushClickLinkEffect(navigator: MyukoNavigator) {
    val host = rememberNavigatorTemplateActionHost(
        navigator = navigator,
        origin = TemplateActionOrigin.ExternalDeepLink,
    )
    // Keyed on the host, so a new host restarts collection with a new collector.
    LaunchedEffect(host) { PushClickLink.pending.collect(pushClickLinkCollector(host)) }
}

/**
 * When isShowing is false the receiver is returned unchanged, and dropping the pointerInput
 * cancels its loop.
 */
fun Modifier.blockTouchesWhileSplash(isShowing: Boolean): Modifier =
    if (isShowing) {
        // A Unit key keeps one handler alive for as long as the modifier is applied.
        pointerInput(Unit) {
            // Swallow every pointer event before the content underneath sees it.
            awaitPointerEventScope {
                while (true) {
                    // The Initial pass reaches this node before its children, so consuming here
                    // leaves nothing for the content.
                    awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                }
            }
        }
    } else {
        this
    }
