package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.layout.currentAppWindowAdaptiveInfo
import com.yy.myuko.core.ui.foundation.state.LocalSaverStateManager
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.core.ui.navigation.rememberContainerTransformToken
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.shared.data.behavior.BehaviorTracker
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.presentation.ad.rememberLoadingAdTaskCode
import com.yy.myuko.shared.presentation.app.LocalOverlayCompleted
import com.yy.myuko.shared.presentation.navigation.EpisodeCardPreview
import com.yy.myuko.shared.presentation.navigation.NavReentryDebugMode
import com.yy.myuko.shared.presentation.navigation.NavReentryTrace
import com.yy.myuko.shared.presentation.navigation.logRoutePreview
import com.yy.myuko.shared.presentation.navigation.toEpisodeCardPreview
import com.yy.myuko.shared.presentation.popup.CustomPopupSlotHost
import com.yy.myuko.shared.presentation.popup.H5PackageSyncEffect
import com.yy.myuko.shared.presentation.screen.auth.LoginPagePreheater
import com.yy.myuko.shared.presentation.screen.auth.isHomeSettledForLoginPreheat
import com.yy.myuko.shared.presentation.screen.main.LocalMainTabActive
import com.yy.myuko.shared.presentation.screen.main.MainScreenWidgets
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.NoticeDialog
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.NoticeWebViewPrewarmEffect
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.rememberNoticeScrollActivity
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.shouldPrewarmNoticeWebView
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.shouldStartUpNoticeWebView
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.trackNoticeScrollActivity
import com.yy.myuko.shared.presentation.screen.main.home.component.vip.rememberHomeVipFocusHandle
import com.yy.myuko.shared.presentation.screen.splash.LogNoticeHeldBySplashAd
import com.yy.myuko.shared.presentation.screen.splash.rememberSplashAdStillOnScreen
import com.yy.myuko.shared.presentation.toast.ToastMessage
import com.yy.myuko.shared.presentation.widget.rememberDeferredUntilFrames

import org.koin.mp.KoinPlatform

@Composable
fun MainScreenWidgets.HomePage(
    bottomPadding: Dp = 0.dp,
    bottomContentPadding: Dp = 0.dp,
    toAllFilms: (String) -> Unit = {},
    toCalendar: () -> Unit = {},
    onSearchClick: () -> Unit = {},
    toSubscription: () -> Unit = {},
    toSearch: () -> Unit = {},
    toHistory: () -> Unit = {},
    toCacheList: () -> Unit = {},
    toMemberCenter: () -> Unit = {},
    toEpisodePlay: (videoId: String, episodeNum: Int, playerCode: String, preview: EpisodeCardPreview?) -> Unit,
    toContinueWatchingPlay: ((ContinueWatchingItem, fromCastCurrent: Boolean) -> Unit)? = null,
) {
    val reentryTrace = NavReentryTrace.process
    // Marked once, on the first composition only.
    remember { reentryTrace.mark("home_compose_start") }

    val homeReentryMarks = remember { HomeReentryMarks() }
    // Runs after every committed composition, so the marks start fresh each pass.
    SideEffect(homeReentryMarks::reset)

    LaunchedEffect(Unit) {
        // Suspends until the next frame is produced, so the mark records when the first frame has
        // been handed off rather than when composition started.
        withFrameNanos {}
        reentryTrace.mark("home_next_frame")
    }

    // Deferring content while navigation is entering happens only in the DeferHomeContent debug
    // mode; in every other mode content composes immediately.
    val navigationIsEntering =
        if (NavReentryDebugMode.current == NavReentryDebugMode.DeferHomeContent) {
            isNavigationEntering()
        } else {
            false
        }
    val chromeHeldForSplash = LocalHomeChromeHeldForSplash.current

    val viewModel = viewModel<HomeViewModel> {
        with(KoinPlatform.getKoin()) {
            HomeViewModel(
                observeHomeState = get(),
                observeFeedAdSlots = get(),
                observeContinueWatching = get(),
                observeVipState = get(),
                refreshVipState = get(),
                observeDynamicLayout = get(),
                getFeedAd = get(),
                getBanners = get(),
                getNotices = get(),
                confirmPopupNotices = get(),
                evaluatePopupCandidates = get(),
                confirmPopup = get(),
                refreshPopupTriggerPassData = get(),
                markFeedAdSeen = get(),
                dismissContinueWatching = get(),
                trackHomeExposure = get(),
                refreshHome = get(),
                refreshDramaList = get(),
                trackBannerClick = get(),
                trackMediaClick = get(),
            )
        }
    }
    val state by viewModel.stateCollectAsStateWithLifecycle()
    val containerTransformToken = rememberContainerTransformToken("home-banner")
    // Read through rememberUpdatedState so the event collector launched once under
    // LaunchedEffect(Unit) sees the current token, not the one from its first composition.
    val bannerEntryToken by rememberUpdatedState(containerTransformToken)
    // The navigator is looked up only when a container transform token exists; otherwise banner
    // navigation receives null.
    val navigatorForContainerExit = if (containerTransformToken != null) LocalNavigator.current else null
    val bannerNavigator by rememberUpdatedState(navigatorForContainerExit)

    val toaster = LocalToaster.current

    // Resolved once per composition lifetime; Koin's get throws if BehaviorTracker is not
    // registered.
    val behaviorTracker = remember {
        KoinPlatform.getKoin().scopeRegistry.rootScope.get<BehaviorTracker>(null, null)
    }

    val splashOverlayCompleted = LocalOverlayCompleted.current
    // Messages raised while the splash overlay is still up are held here and shown once it completes.
    val splashHeldMessages = remember { SplashHeldMessageBuffer() }

    val heldTipNetworkMonitor = remember {
        // getOrNull yields null when no monitor is registered; the drain below then treats the
        // device as online.
        KoinPlatform.getKoin().scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>(null, null)
    }

    // The side-effect collector is keyed only on the view model, so it reads the splash state
    // through this updated reference instead of restarting when it changes.
    val latestSplashOverlayCompleted by rememberUpdatedState(splashOverlayCompleted)

    LaunchedEffect(viewModel) {
        viewModel.sideEffects.collect(
            HomePageSideEffectCollector(
                splashHeldMessageBuffer = splashHeldMessages,
                toaster = toaster,
                isSplashOverlayCompleted = { latestSplashOverlayCompleted },
            ),
        )
    }

    // Read through an updated reference so the drain below sees the current tab state without
    // re-keying, which would drain the buffer a second time.
    val homeTabActiveForHeldTips by rememberUpdatedState(LocalMainTabActive.current)

    LaunchedEffect(splashOverlayCompleted) {
        if (splashOverlayCompleted) {
            val online = heldTipNetworkMonitor?.isOnline?.value ?: true
            // The buffer is emptied here even when the messages end up not shown.
            val heldMessages = splashHeldMessages.drain(online)
            // Held messages are dropped when the home tab is not active.
            if (homeTabActiveForHeldTips) {
                heldMessages.forEach { message ->
                    toaster.show(ToastMessage.map(message, source = "HomePage"))
                }
            }
        }
    }

    val continueWatchingCardVisible =
        isContinueWatchingCardVisible(state, LocalMainTabActive.current, splashOverlayCompleted)

    val loginPreheatSignal = isHomeSettledForLoginPreheat(state.isFirstScreenSettled, splashOverlayCompleted)
    LaunchedEffect(loginPreheatSignal) {
        if (loginPreheatSignal) {
            LoginPagePreheater.process.onHomeFirstScreenSettled()
        }
    }

    val eventRouter = remember { EventRouter() }
    val tabActive = reportHomeScreenActiveByTab { active -> viewModel.reportHomeScreenActive(active) }
    // Only a page that was hidden at least once reports a reshow.
    val hiddenOnce = remember { BooleanArray(1) }
    // The first activation only leaves the flag unset; a reshow is traced only after an inactive
    // period.
    LaunchedEffect(tabActive) {
        if (!tabActive) {
            hiddenOnce[0] = true
        } else if (hiddenOnce[0]) {
            reentryTrace.mark("home_reshow")
            withFrameNanos {}
            reentryTrace.mark("home_next_frame", "reshow=true")
        }
    }
    DisposableEffect(key1 = Unit) {
        // Scheduled popups are cleared when the page leaves composition, so none fire for a page
        // that is gone.
        onDispose { viewModel.clearScheduledHomePopups() }
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.reconcilePresentedPopups()
    }
    LaunchedEffect(splashOverlayCompleted) {
        if (splashOverlayCompleted) {
            viewModel.invoke(HomeAction.SplashOverlayCompleted)
        }
    }
    LaunchedEffect(Unit) {
        eventRouter.collectAll().collect { event ->
            handleHomeEvent(
                event = event,
                viewModel = viewModel,
                toAllFilms = toAllFilms,
                toCalendar = toCalendar,
                toHistory = toHistory,
                toCacheList = toCacheList,
                toSubscription = toSubscription,
                toSearch = toSearch,
                behaviorTracker = behaviorTracker,
                toEpisodePlay = toEpisodePlay,
                toaster = toaster,
                toMemberCenter = toMemberCenter,
                state = state,
                bannerNavigator = bannerNavigator,
                bannerEntryToken = bannerEntryToken,
            )
        }
    }
    LaunchedEffect(eventRouter) {
        eventRouter.collectHomeActions { action -> viewModel.invoke(action) }
    }

    val stateManager = LocalSaverStateManager.current
    // Created or restored under the "home_vip_dock" key, and recreated only if the state manager
    // changes.
    val vipDock = remember(stateManager) {
        stateManager.getOrCreate(
            saver = HomeVipDockState.saver,
            key = "home_vip_dock",
            init = { HomeVipDockState() },
        )
    }
    val vipFocusHandle = rememberHomeVipFocusHandle()
    // The dock is expanded again each time the home tab becomes active.
    LaunchedEffect(vipDock, tabActive) {
        if (tabActive) {
            vipDock.expand()
        }
    }

    val noticeScrollActivity = rememberNoticeScrollActivity()
    val fullSizeModifier = Modifier
        .fillMaxSize()
        .trackNoticeScrollActivity(noticeScrollActivity)
        .nestedScroll(vipDock.connection)

    val frameModifier: Modifier = fullSizeModifier.drawWithContent {
        // The lambda runs on every draw pass and tags whether content composition was deferred.
        reentryTrace.mark("home_first_draw", if (navigationIsEntering) "deferred=true" else "deferred=false")
        drawContent()
    }

    Box(
        modifier = frameModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        if (navigationIsEntering) {
            if (homeReentryMarks.take(4)) {
                reentryTrace.mark("home_content_deferred")
            }
        } else {
            HomeChromeSplashHold(
                chromeHeldForSplash,
                {
                    SideEffect { reentryTrace.mark("home_chrome_held_enter") }
                },
            ) {
                HomePageContent(
                    homeUiState = state,
                    isSplashOverlayCompleted = splashOverlayCompleted,
                    vipDockState = vipDock,
                    reentryTrace = reentryTrace,
                    vipFocusHandle = vipFocusHandle,
                    eventRouter = eventRouter,
                    bottomContentPadding = bottomContentPadding,
                )
            }
        }

        // Floating overlays are composed only after the first two frames.
        val overlaysReady by rememberDeferredUntilFrames(2, Unit)
        if (overlaysReady) {
            val vipDockable = isHomeVipDockable(currentAppWindowAdaptiveInfo().windowSizeClass)
            val vipAdLoading = rememberLoadingAdTaskCode() == AdTaskCode.WatchAdGetVip
            // Expansion waits until settled, taking the notice scroll press state into account,
            // and only when the window size allows docking.
            LaunchedEffect(vipDock, vipDockable) {
                if (vipDockable) {
                    vipDock.expandWhenSettled(noticeScrollActivity.pressed)
                }
            }
            val traceBackend = homeTraceBackend
            // Checked once so begin and end stay paired even if tracing is toggled during
            // composition.
            val traceEnabled = traceBackend.enabled()
            if (traceEnabled) {
                traceBackend.begin("Home:FloatingOverlays")
            }
            HomeFloatingOverlays(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .padding(MyukoTheme.paddings.huge)
                    .windowInsetsPadding(MyukoWindowInsets.forNavigationBar().only(WindowInsetsSides.Horizontal))
                    .padding(bottom = bottomPadding),
                state.vipClosed,
                state.vipRedeemAvailable && !state.vipRedeemSlotWithheld,
                vipFocusHandle,
                state.continueWatchingItem,
                state.castResumeDeviceName,
                continueWatchingCardVisible,
                vipDockable && vipDock.docked,
                {
                    // Uses the same condition as the docked flag passed above: a tap on a docked
                    // dock expands it instead of starting the reward ad.
                    if (vipDockable && vipDock.docked) {
                        vipDock.expand()
                    } else {
                        viewModel.invoke(HomeAction.WatchVipReward)
                    }
                },
                vipAdLoading,
                { viewModel.invoke(HomeAction.CloseVipRedeem) },
                { item ->
                    val fromCurrent = state.castResumeDeviceName != null
                    // A cast device name means the resume came from casting, so the cast resume is
                    // confirmed; otherwise the card is simply dismissed. Navigation follows in
                    // both cases.
                    if (fromCurrent) viewModel.invoke(HomeAction.ConfirmCastResume)
                    else viewModel.invoke(HomeAction.DismissContinueWatching)
                    val preview = item.toEpisodeCardPreview()
                    logRoutePreview(source = "continue", videoId = item.videoId, title = preview.title)
                    // Copied to a local so the nullable function type can be smart-cast and
                    // called.
                    val continuePlay = toContinueWatchingPlay
                    if (continuePlay != null) {
                        continuePlay(item, fromCurrent)
                    } else {
                        toEpisodePlay(item.videoId, item.episodeNum, item.playerCode, preview)
                    }
                },
                { viewModel.invoke(HomeAction.DismissContinueWatching) },
            )
            if (traceEnabled) {
                traceBackend.end()
            }
        }
    }

    // A missing popup or kind counts as not using a WebView.
    val customPopupUsesWebView = state.customPopup?.kind?.usesWebView == true
    // Prewarming waits for the first screen to settle; startup below does not, so a pending notice
    // or WebView popup can start the WebView earlier.
    val prewarmNoticeWebView =
        shouldPrewarmNoticeWebView(state.isFirstScreenSettled, state.popupNotices) ||
            (state.isFirstScreenSettled && customPopupUsesWebView)
    val startUpNoticeWebView = shouldStartUpNoticeWebView(state.popupNotices) || customPopupUsesWebView
    NoticeWebViewPrewarmEffect(prewarmNoticeWebView, startUpNoticeWebView)

    H5PackageSyncEffect(state.isFirstScreenSettled)

    EpisodeEntryPrewarmEffect(state.isFirstScreenSettled)

    val splashAdStillOnScreen by rememberSplashAdStillOnScreen()

    // Notices and custom popups share this gate, so neither shows while the splash overlay or
    // splash ad is up or the tab is inactive.
    val noticeSlotOpen = isNoticeSlotOpen(splashOverlayCompleted, splashAdStillOnScreen, tabActive)

    // Logs only the case where a notice is otherwise ready but the splash ad still holds it back.
    LogNoticeHeldBySplashAd(
        state.canPresentNoticeDialog && tabActive && splashOverlayCompleted && splashAdStillOnScreen,
    )
    NoticeDialog(
        state.canPresentNoticeDialog && noticeSlotOpen,
        state.popupNotices,
        noticeScrollActivity,
        { viewModel.invoke(HomeAction.ConfirmNoticePopup) },
        { viewModel.invoke(HomeAction.RecordForbiddenReady) },
        { viewModel.invoke(HomeAction.ConfirmForbiddenVerified) },
    )

    // The host is not composed at all unless the popup may be presented and the slot is open.
    val popupSlotCandidate = state.customPopup?.takeIf {
        state.canPresentCustomPopup && noticeSlotOpen
    }
    popupSlotCandidate?.let {
        CustomPopupSlotHost(
            popupSlotCandidate,
            { viewModel.invoke(HomeAction.CloseCustomPopup) },
            { visible -> viewModel.invoke(HomeAction.CustomPopupVisibleChanged(visible)) },
        )
    }
}
