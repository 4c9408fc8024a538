package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.system.LocalContext
import com.yy.myuko.core.ui.foundation.effect.DarkStatusBarAppearance
import com.yy.myuko.core.ui.foundation.effect.KeepScreenOnEffect
import com.yy.myuko.core.ui.foundation.effect.OnLifecycleEvent
import com.yy.myuko.core.ui.foundation.layout.LocalPlatformWindow
import com.yy.myuko.core.ui.foundation.layout.currentAppWindowAdaptiveInfo
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.feature.cast.ssdp.discoverDevices
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuOutsideDismiss
import com.yy.myuko.feature.danmaku.interaction.LocalDanmakuMenuOutsideDismiss
import com.yy.myuko.feature.videoplayer.data.isPlayingOrStalled
import com.yy.myuko.feature.videoplayer.data.playbackStateWithStall
import com.yy.myuko.feature.videoplayer.data.playbackStateWithStallFlow
import com.yy.myuko.feature.videoplayer.data.playingOrStalledFlow
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.cast.CastSessionState
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.presentation.component.exchange.ExchangeAction
import com.yy.myuko.shared.presentation.component.exchange.ExchangeSideEffect
import com.yy.myuko.shared.presentation.component.exchange.ExchangeViewModel
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentSideEffect
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentViewModel
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputAutoPauseEffect
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSendSkinPanel
import com.yy.myuko.shared.presentation.screen.episode.component.LocalAppBrandIcon
import com.yy.myuko.shared.presentation.screen.episode.component.LocalDanmakuSendEmoteSet
import com.yy.myuko.shared.presentation.screen.episode.component.LocalDanmakuSendSkinPanel
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlayerLoginAction
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlayerTipController
import com.yy.myuko.shared.presentation.screen.episode.component.PlaybackAudioFocusController
import com.yy.myuko.shared.presentation.screen.episode.component.rememberAudioFocusPort
import com.yy.myuko.shared.presentation.screen.episode.component.rememberDanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.rememberInstalledAppIcon
import com.yy.myuko.shared.presentation.screen.episode.component.rememberNavigateToLogin
import com.yy.myuko.shared.presentation.screen.episode.component.rememberPlaybackPauseController
import com.yy.myuko.shared.presentation.screen.episode.danmaku.DanmakuInputOpenCoordinator
import com.yy.myuko.shared.presentation.screen.episode.player.PlayerInteractionMode
import com.yy.myuko.shared.presentation.screen.episode.player.isEpisodeSwitchPending
import com.yy.myuko.shared.presentation.screen.episode.player.panel.LocalEpisodeIsPlaying
import com.yy.myuko.shared.presentation.screen.episode.player.panel.episodeWaveAnimating
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewAction
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewSideEffect
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewViewModel
import com.yy.myuko.shared.presentation.screen.episode.season.EpisodeSeasonsHost
import com.yy.myuko.shared.presentation.screen.episode.season.seasonTabs
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEpisodeContentState
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEpisodeRoutePreview
import com.yy.myuko.shared.presentation.screen.episode.widget.resolveEpisodeCoverUrl
import com.yy.myuko.shared.presentation.screen.episode.widget.scrollToRecommendations
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform
import org.tallator.mediamp.features.AspectRatioMode
import org.tallator.mediamp.features.VideoAspectRatio
import org.tallator.mediamp.PlaybackState as MediaPlaybackState

/**
 * Hosts the episode screen. It wires the episode model to the comment, review and exchange view
 * models, audio focus, media session, fullscreen requests and back handling, then hands everything
 * to EpisodeScreenContent.
 */
@Composable
private fun EpisodeScreenImpl(
    slugId: String,
    epNum: Int? = null,
    coverUrl: String? = null,
    something: String? = null,
    animeId: Long? = null,
    title: String? = null,
    platform: String? = null,
    source: String? = null,
    quality: String? = null,
    token: String? = null,
    ep: String? = null,
    onBack: () -> Unit = {},
    onAnimeRouteClick: (String) -> Unit = {},
    onEpisodeClick: (Long, String) -> Unit = { _, _ -> },
    onNavigateToCast: (String, String, Boolean) -> Unit = { _, _, _ -> },
    onOpenEpisodeRoute: (String, String, Int?, String?, String?) -> Unit = { _, _, _, _, _ -> },
    onNavigateToTaskCenter: () -> Unit = {},
    onSearchClick: (String, String) -> Unit = { _, _ -> },
    model: EpisodeViewModel,
) {
    val state by model.stateCollectAsStateWithLifecycle()
    val activeEnterPlaceholderDanmakuEnabled = rememberEnterPlaceholderDanmakuEnabled()
    // Until the state is Active, the route slug stands in as the video id for comments, reviews
    // and routes.
    val routeVideoId = (state as? EpisodeState.Active)?.videoId ?: slugId
    val seasonTabs = state.seasonTabs
    val statePreviewVideoId = (state as? EpisodeState.Active)?.videoId
    val routePreview = rememberEpisodeRoutePreview(slugId, quality, token, statePreviewVideoId, ep)
    val detailCoverUrl = (state.videoDetail as? VideoDetailState.Success)?.detail?.coverUrl
    val currentSessionFallbackCoverUrl =
        resolveEpisodeCoverUrl(
            detailCoverUrl,
            source,
            slugId,
            (state as? EpisodeState.Active)?.videoId
        )
    // With fewer than two season tabs no season switcher is shown.
    val seasonsHost = remember(seasonTabs, model) {
        if (seasonTabs.size < 2) {
            EpisodeSeasonsHost.None
        } else {
            EpisodeSeasonsHost(seasonTabs) { season ->
                model(EpisodeAction.SelectSeason(season))
            }
        }
    }
    val loginState by model.loginState.collectAsStateWithLifecycle()
    // getOrNull gives null when no monitor is bound. The screen then treats the network as online.
    val networkMonitor = remember {
        KoinPlatform.getKoin().getOrNull<DownloadNetworkMonitor>()
    }
    // 无网络监听时视为在线
    val isNetworkOnline =
        networkMonitor?.isOnline?.collectAsStateWithLifecycle()?.value
            ?: true
    val bannerDecisionCache =
        remember { KoinPlatform.getKoin().getOrNull<WatchAdVipBannerDecisionCache>() }

    val activePlayerState = model.activePlayer.collectAsStateWithLifecycle()
    val activePlayer by activePlayerState
    val targetEpisode by model.activeEpisodeNum.collectAsStateWithLifecycle()
    val episodeSwitchCoverHeld by model.episodeSwitchCoverHeld.collectAsStateWithLifecycle()
    // This is parsed again only when the detail's default aspect ratio value changes.
    val fallbackAspect = remember(state.videoDetailData?.defaultAspectRatio) {
        parseMediaAspectRatio(state.videoDetailData?.defaultAspectRatio)
    }
    // FIT is used when the player has no VideoAspectRatio feature.
    val effectiveAspectRatioMode =
        activePlayer.features[VideoAspectRatio]?.mode?.collectAsStateWithLifecycle()?.value
            ?: AspectRatioMode.FIT
    val castSnapshot by collectEpisodeCastSnapshot(model.castSessionSnapshot)
    val castOccupancy = remember(castSnapshot, state) {
        effectiveCastOccupancyOf(castSnapshot, state)
    }

    val activeEpisodeKey = model.activeEpisodeKeyForPlayerOrNull(activePlayer)
    val preRollGateActive by model.preRollGateActive.collectAsStateWithLifecycle()
    val introSkipSeekingTag by model.introSkipSeekingTag.collectAsStateWithLifecycle()
    val prefetchWarmGatedTag by model.prefetchWarmGatedTag.collectAsStateWithLifecycle()
    val playbackPauseController = rememberPlaybackPauseController(activePlayer)
    val episodeDanmakuInputController =
        rememberDanmakuInputPlaybackController(activePlayer, playbackPauseController)
    // The collection restarts when the controller or model changes. The sleep deadline pause
    // always goes through the danmaku input controller.
    LaunchedEffect(model, playbackPauseController, episodeDanmakuInputController) {
        model.sleepTimer.deadlineReached.collect {
            episodeDanmakuInputController.onSleepDeadline(playbackPauseController)
        }
    }

    val context = LocalContext.current
    val platformWindow = LocalPlatformWindow.current

    val currentEpisodeCatalog = state.currentCatalog
    val availablePlayerCodes = currentEpisodeCatalog?.availablePlayerCodes.orEmpty()

    // 每个路由各自一份内容状态
    val episodeContentState = key(slugId) { rememberEpisodeContentState() }

    val castEntryAvailable = state.isCastAvailable
    val castSessionConnected = castEntryAvailable && model.isCastConnected
    // 投屏入口提示：不可投屏时清 false；已为 true 时不再重复发现
    val castEntryHint by produceState(
        castSessionConnected,
        slugId,
        context,
        castEntryAvailable
    ) {
        if (!castEntryAvailable) {
            value = false
            return@produceState
        }
        // Once true, the hint stays true for this producer run and discovery is not repeated.
        if (value) return@produceState
        // Discovery maps to "any device found" and waits at most 12 s. A found device is also
        // reported to the model.
        value = awaitCastEntryHint(
            discoverDevices(context = context).map { devices -> devices.isNotEmpty() },
            12.seconds,
            { model.markCastDeviceDiscovered() }
        )
    }

    val commentVm = viewModel<CommentViewModel> { KoinPlatform.getKoin().get() }
    val commentState by commentVm.stateCollectAsStateWithLifecycle()

    // The explicit key keeps this exchange view model apart from other ExchangeViewModel instances
    // in the same store.
    val exchangeVm = viewModel<ExchangeViewModel>(key = "episode-vip-exchange") { KoinPlatform.getKoin().get() }
    val exchangeState by exchangeVm.stateCollectAsStateWithLifecycle()

    val reviewVm = viewModel<ReviewViewModel> { KoinPlatform.getKoin().get() }
    val reviewState by reviewVm.stateCollectAsStateWithLifecycle()

    val toaster = LocalToaster.current
    // The fullscreen check reads model.state.value at show time, so a toast placement follows the
    // mode at that moment.
    val fullscreenCenteredToaster = remember(toaster, model) {
        FullscreenCenteredToaster(toaster) { model.state.value.screenMode.isFull }
    }

    val audioFocusPort = rememberAudioFocusPort()
    // The controller is kept across player switches, but activePlayer is a delegated local, so the
    // pause and resume lambdas read the current player on every call, not the one present when the
    // controller was created.
    val audioFocusController = remember(audioFocusPort, playbackPauseController, episodeDanmakuInputController) {
        PlaybackAudioFocusController(
            audioFocusPort,
            playbackPauseController,
            { activePlayer.pause() },
            { activePlayer.resume() },
            { episodeDanmakuInputController.onAudioFocusGainTransient(playbackPauseController) },
            { fullscreenCenteredToaster.dismiss() },
        )
    }
    // Focus is requested when the controller starts and released when it is replaced or the screen
    // leaves.
    DisposableEffect(audioFocusController) {
        audioFocusController.start()
        onDispose {
            audioFocusController.release()
        }
    }
    // Collection restarts per player, so playback states from a replaced player are never
    // reported.
    LaunchedEffect(audioFocusController, activePlayer) {
        playbackStateWithStallFlow(activePlayer).collect(audioFocusController::onPlaybackStateChanged)
    }

    val isCastDisconnected = castSnapshot.state is CastSessionState.Disconnected
    val isCasting = !isCastDisconnected
    // SideEffect runs after every committed composition. The controller gets the casting flag
    // repeatedly, not only when it changes.
    SideEffect {
        audioFocusController.onCastingChanged(isCasting)
    }
    // 切集时通知音频焦点控制器
    var audioFocusEpisodeKey by remember(audioFocusController) { mutableStateOf(activeEpisodeKey) }
    if (audioFocusEpisodeKey != activeEpisodeKey) {
        // The key is updated inside SideEffect, so onEpisodeChanged fires only after a composition
        // that saw the new key is committed.
        SideEffect {
            audioFocusEpisodeKey = activeEpisodeKey
            audioFocusController.onEpisodeChanged()
        }
    }

    val scope = rememberCoroutineScope()
    val fastSkipLockState = model.fastSkipLockState
    val clipboardManager = LocalClipboardManager.current
    var isExchangeSheetVisible by rememberSaveable { mutableStateOf(false) }
    var preferredExchangeLevelId by rememberSaveable { mutableStateOf<String?>(null) }
    var isDanmakuCoinPromptVisible by rememberSaveable { mutableStateOf(false) }
    var danmakuCoinPromptMessage by rememberSaveable { mutableStateOf("") }
    val danmakuInputOpenCoordinator = remember { DanmakuInputOpenCoordinator() }
    var restoreFullscreenOnReturn by rememberSaveable { mutableStateOf(false) }

    val openDanmakuInput: (() -> Unit) -> Unit = { open ->
        danmakuInputOpenCoordinator.request(model, open)
    }
    // 先退出全屏再执行跳转
    val runOutsideFullscreen: (() -> Unit) -> Unit = { action ->
        scope.launch {
            platformWindow.exitFullscreen(context)
            action()
        }
    }
    val navigateToCast: (String, String, Boolean) -> Unit = { videoId, episodeId, resume ->
        runOutsideFullscreen { onNavigateToCast(videoId, episodeId, resume) }
    }
    val openEpisode: (Long, String) -> Unit = { id, name ->
        if (state.isInPictureInPictureMode) {
            fullscreenCenteredToaster.dismiss()
        }
        runOutsideFullscreen { onEpisodeClick(id, name) }
    }
    val navigateToTaskCenter: () -> Unit = {
        runOutsideFullscreen(onNavigateToTaskCenter)
    }
    val openEpisodeRoute: () -> Unit = {
        runOutsideFullscreen {
            // Selection and detail are read when the action runs, after the fullscreen exit, not
            // when the lambda was created.
            val selection = state.selection
            onOpenEpisodeRoute(
                routeVideoId,
                state.videoDetailData?.title.orEmpty(),
                selection?.episodeNum,
                selection?.episodeName,
                state.videoDetailData?.coverUrl,
            )
        }
    }

    // This only initializes when the view model holds a different video. A view model that
    // survived recreation keeps its loaded comments and page.
    LaunchedEffect(routeVideoId) {
        if (commentVm.state.value.videoId != routeVideoId) {
            commentVm.dispatchAction(CommentAction.Init(routeVideoId, 1))
        }
    }
    LaunchedEffect(routeVideoId) {
        if (reviewVm.state.value.videoId != routeVideoId) {
            reviewVm.dispatchAction(ReviewAction.Init(routeVideoId))
        }
    }
    // 网络恢复后重试点评
    LaunchedEffect(reviewVm, isNetworkOnline) {
        if (isNetworkOnline) {
            reviewVm.dispatchAction(ReviewAction.Retry)
        }
    }

    DarkStatusBarAppearance()
    val lifecycleOwner = LocalLifecycleOwner.current
    // On disposal the model gets the real lifecycle state, not a fixed false. Leaving the screen
    // while the app is still started does not mark the app as backgrounded.
    DisposableEffect(model, lifecycleOwner) {
        onDispose {
            model(
                EpisodeAction.ChangeAppForeground(
                    lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                )
            )
        }
    }
    // The initial foreground report is needed because OnLifecycleEvent only reacts to later
    // events.
    LaunchedEffect(lifecycleOwner) {
        model(
            EpisodeAction.ChangeAppForeground(
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            )
        )
    }
    OnLifecycleEvent { event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                model(EpisodeAction.ChangeAppForeground(true))
                exchangeVm.dispatchAction(ExchangeAction.RefreshData)
            }

            // On stop, the danmaku input and audio focus are told before any further playback
            // change, so a backgrounded app does not keep the input open.
            Lifecycle.Event.ON_STOP -> {
                model(EpisodeAction.ChangeAppForeground(false))
                episodeDanmakuInputController.onAppBackground(playbackPauseController)
                audioFocusController.onAppBackground()
            }

            else -> {}
        }
    }
    LaunchedEffect(model, lifecycleOwner, episodeDanmakuInputController, playbackPauseController) {
        // This is seeded from the current state because distinctUntilChanged emits the current
        // value first. Without the seed, that first value could look like a PiP close.
        var wasInPip = model.state.value.isInPictureInPictureMode
        model.state
            .map { it.isInPictureInPictureMode }
            .distinctUntilChanged()
            .collect { nowInPip ->
                // 画中画关闭且页面不在前台时，收起弹幕输入
                if (wasInPip && !nowInPip &&
                    !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                ) {
                    episodeDanmakuInputController.onPictureInPictureClosed(playbackPauseController)
                }
                wasInPip = nowInPip
            }
    }

    DanmakuInputAutoPauseEffect(episodeDanmakuInputController.isInputVisible) {
        episodeDanmakuInputController.onInputAutoPause()
    }

    // The initial values come from a synchronous read of the player, so the first frame does not
    // show a default state before the flow emits.
    val mediaPlaybackState by remember(activePlayer) { playbackStateWithStallFlow(activePlayer) }
        .collectAsStateWithLifecycle(playbackStateWithStall(activePlayer))
    val playingOrStalled by remember(activePlayer) { playingOrStalledFlow(activePlayer) }
        .collectAsStateWithLifecycle(isPlayingOrStalled(activePlayer))
    val isPlaying = episodeShowsPlaying(isPlaceholderPlayer(activePlayer), playingOrStalled)
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // activePlayer is read inside rather than used as a key. The effect reruns on each playback
    // state change and uses the player current at that time.
    LaunchedEffect(episodeDanmakuInputController, mediaPlaybackState) {
        episodeDanmakuInputController.onPlaybackStateChanged(activePlayer, mediaPlaybackState)
    }
    // Keep-screen-on lasts only while this branch stays in composition, i.e. while playing.
    if (isPlaying) {
        KeepScreenOnEffect()
    }

    val mediaProperties by remember(activePlayer) { activePlayer.mediaProperties }
        .collectAsStateWithLifecycle()
    // The duration is 0 until media properties are known.
    val durationMillis = mediaProperties?.durationMillis ?: 0L
    // The reported speed is 1.0 unless the state is actively Playing.
    val playbackSpeed =
        ((state as? EpisodeState.Active)?.playback as? PlaybackState.Playing)?.playbackSpeed ?: 1.0f
    EpisodeMediaSessionEffect(
        isCastDisconnected,
        state.videoDetailData?.title,
        state.selection?.episodeName,
        isPlaying,
        {
            // The danmaku controller is told before the toggle, so it sees the player state as it
            // was before the change.
            episodeDanmakuInputController.onUserPlaybackToggle(activePlayer)
            model(EpisodeAction.TogglePlayback)
        },
        state.hasNextEpisodeInCatalog,
        { model(EpisodeAction.PlayNextEpisode) },
        state.hasPreviousEpisodeInCatalog,
        { model(EpisodeAction.PlayPreviousEpisode) },
        { activePlayer.currentPositionMillis },
        durationMillis,
        playbackSpeed,
        { positionMillis -> model(EpisodeAction.SeekTo(positionMillis)) },
        mediaPlaybackState == MediaPlaybackState.PAUSED_BUFFERING,
    )

    // This flag is saveable, so after recreation a cold-start cast resume already used for this
    // route is not started a second time.
    var startPlaybackConsumed by rememberSaveable { mutableStateOf(false) }
    val startPlaybackOnce = remember(slugId, model) { model.isColdStartCastResumeArmedFor(slugId) }
    // The start mode is decided once when the effect starts, from the values at that moment. If
    // startPlaybackConsumed flips later, nothing changes until isAutoPlayEnabled or
    // startPlaybackOnce changes.
    LaunchedEffect(state.isAutoPlayEnabled, startPlaybackOnce) {
        val autoPlayEnabled = state.isAutoPlayEnabled
        val mode = episodeAutoStartMode(autoPlayEnabled, startPlaybackOnce, startPlaybackConsumed)
        if (mode == EpisodeAutoStartMode.Off) return@LaunchedEffect
        // snapshotFlow emits only when the signal differs by equals from the last one, and
        // collectLatest drops work on a stale signal. The same signal therefore never dispatches
        // StartPlayback twice in a row.
        snapshotFlow {
            val active = state as? EpisodeState.Active
            EpisodeAutoStartSignal(
                shouldAutoStartPlayback(
                    active?.interstitialReady ?: false,
                    state.playback,
                    state.isSelectedEpisodeLocalUnplayable
                ),
                state.playback,
                active?.videoId,
                state.isAutoPlayEnabled,
                isEpisodeAutoPlaySettled((active?.videoDetail as? VideoDetailState.Success)?.origin),
            )
        }.collectLatest { signal ->
            if (signal.shouldAutoStart) {
                // This passes the autoPlayEnabled captured when the effect started, not the live
                // value inside the signal.
                model(EpisodeAction.StartPlayback(autoPlayEnabled))
                if (startPlaybackOnce) {
                    startPlaybackConsumed = true
                }
            }
        }
    }

    // The baseline is rebuilt with the position at the moment the player or episode key changes.
    val phoneFallbackBaseline = remember(activePlayer, activeEpisodeKey) {
        PhoneFallbackBaseline(activePlayer.currentPositionMillis)
    }
    // The baseline is rebuilt whenever the player changes, which restarts this effect.
    // activePlayer is read per snapshot, so each snapshot uses the current position.
    LaunchedEffect(model, phoneFallbackBaseline, activePlayerState) {
        model.castSessionSnapshot.collect { snapshot ->
            phoneFallbackBaseline.onCastSnapshot(snapshot, activePlayer.currentPositionMillis)
        }
    }
    PlayerSwitchFallbackReportEffect(
        activePlayerState,
        activeEpisodeKey,
        phoneFallbackBaseline,
        model::isEpisodeProgressRecordedByCast,
        { progress -> model(progress) },
    )
    DisposableEffect(Unit) {
        onDispose {
            restoreFullscreenOnReturn = model.state.value.screenMode.isFull
        }
    }
    ReapplyWideFullOnResumeEffect(state.screenMode, state.isInPictureInPictureMode) {
        model(EpisodeAction.SetFullscreen(true, true))
    }

    val windowAdaptiveInfo = currentAppWindowAdaptiveInfo()
    // The viewport is wide when width is at least 840 or height is under 480, e.g. a landscape
    // phone. The rail layout needs the width condition alone.
    val isWideViewport =
        windowAdaptiveInfo.windowSizeClass.isWidthAtLeastBreakpoint(840) ||
            !windowAdaptiveInfo.windowSizeClass.isHeightAtLeastBreakpoint(480)
    val isWideRailLayout = windowAdaptiveInfo.windowSizeClass.isWidthAtLeastBreakpoint(840)
    val isLayoutInPictureInPicture = resolveLayoutInPictureInPicture(
        state.isInPictureInPictureMode,
        rememberWindowInPictureInPicture()
    )
    val renderedScreenMode = rememberFullscreenExitRenderedMode(
        state.screenMode,
        isWideViewport,
        isLayoutInPictureInPicture
    )
    val enteredFromFullscreenExit = rememberEnteredFromFullscreenExit(renderedScreenMode)
    val isLoggedIn = loginState is LoginState.LoggedIn
    // 登出时收起兑换面板
    LaunchedEffect(isLoggedIn) {
        if (!isLoggedIn) {
            isExchangeSheetVisible = false
            preferredExchangeLevelId = null
        }
    }
    val showExchangePresentation = shouldShowExchangePresentation(isExchangeSheetVisible, isLoggedIn)
    val isLandscapeExchangeVisible = shouldShowLandscapeExchangeOverlay(showExchangePresentation, renderedScreenMode)
    val showExchangeSideSheet =
        shouldShowExchangeSideSheet(showExchangePresentation, isWideRailLayout, renderedScreenMode)
    val showExchangeBottomSheet =
        shouldShowExchangeBottomSheet(showExchangePresentation, renderedScreenMode, isWideRailLayout)
    val exchangeInteractionMode = rememberUpdatedState(
        if (isLandscapeExchangeVisible) PlayerInteractionMode.ExchangeEmbedded else PlayerInteractionMode.Normal
    )
    EpisodeSystemNavigationEffect(renderedScreenMode, isLayoutInPictureInPicture)
    LaunchedEffect(isLandscapeExchangeVisible) {
        if (isLandscapeExchangeVisible) {
            exchangeVm.dispatchAction(ExchangeAction.RefreshData)
        }
    }
    // A pending danmaku input open is dropped when presentation, session, account, playback or
    // screen mode changes. It would otherwise open against a stale context.
    LaunchedEffect(episodeDanmakuInputController, renderedScreenMode, state.isInPictureInPictureMode) {
        danmakuInputOpenCoordinator.clear()
        episodeDanmakuInputController.onScreenPresentationChanged(
            renderedScreenMode,
            state.isInPictureInPictureMode
        )
    }
    LaunchedEffect(episodeDanmakuInputController, state.selection) {
        danmakuInputOpenCoordinator.clear()
        episodeDanmakuInputController.onPlaybackSessionChanged(state.selection)
    }
    LaunchedEffect(state.danmaku.accountSession, state.playback, state.screenMode) {
        danmakuInputOpenCoordinator.clear()
    }
    LaunchedEffect(isWideViewport) {
        model(EpisodeAction.ChangeViewportRatio(isWideViewport))
    }

    // On a wide viewport no orientation change is requested. `||` short-circuits, so
    // requestFullscreenOrientation is only called on narrow viewports.
    val applyFullscreenOrientation: (Boolean) -> Boolean = { fullscreen ->
        isWideViewport || context.requestFullscreenOrientation(fullscreen)
    }
    val fullscreenQueue = remember { FullscreenRequestQueue() }
    var fullscreenQueuedSeq by remember { mutableIntStateOf(0) }
    // A fullscreen change counts as switching while the selected episode differs from the target,
    // or while the switch cover is still held.
    val fullscreenSwitching =
        isEpisodeSwitchPending(state.selection?.episodeNum, targetEpisode) || episodeSwitchCoverHeld
    // These rememberUpdatedState holders let the requester remembered below see the current
    // switching, orientation and failure values without being recreated.
    val fullscreenSwitchingState = rememberUpdatedState(fullscreenSwitching)
    val currentApplyFullscreenOrientation by rememberUpdatedState(applyFullscreenOrientation)
    val fullscreenSwitchFailedState = rememberUpdatedState(
        state.isError ||
            state.playback is PlaybackState.Error ||
            mediaPlaybackState == MediaPlaybackState.ERROR
    )
    val requestFullscreen = remember(model, fullscreenQueue) {
        createFullscreenRequester(
            fullscreenQueue,
            fullscreenSwitchingState,
            { fullscreen -> currentApplyFullscreenOrientation(fullscreen) },
            { fullscreen -> model(EpisodeAction.SetFullscreen(fullscreen, true)) },
            { fullscreenQueuedSeq++ },
        )
    }
    // 切集结束后补发排队的全屏请求
    LaunchedEffect(fullscreenSwitching) {
        val fullscreen = fullscreenQueue.drain(fullscreenSwitching, model.state.value.screenMode.isFull)
        if (fullscreen != null) {
            model(EpisodeAction.SetFullscreen(fullscreen, true))
        }
    }
    // 排队超时兜底
    LaunchedEffect(fullscreenQueuedSeq) {
        if (fullscreenQueuedSeq == 0) return@LaunchedEffect
        delay(8000L)
        val current = model.state.value
        // After 8000 ms the queue is drained even if the switch never finished. The current
        // fullscreen state, whether the page is at least RESUMED, and whether playback or the
        // screen failed decide what is applied.
        val fullscreen = fullscreenQueue.drainOnTimeout(
            current.screenMode.isFull,
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
            fullscreenSwitchFailedState.value || current.isError || current.playback is PlaybackState.Error
        )
        if (fullscreen != null) {
            model(EpisodeAction.SetFullscreen(fullscreen, true))
        }
    }
    // A request equal to the current mode needs no change, and it also drops any pending opposite
    // request still in the queue.
    val onFullscreenRequest: (Boolean) -> Unit = { fullscreen ->
        if (fullscreen == state.screenMode.isFull) {
            fullscreenQueue.clear()
        } else {
            requestFullscreen(fullscreen)
        }
    }

    val isExchangeInProgress = isLandscapeExchangeVisible && exchangeState.isExchanging
    val dismissExchange: () -> Unit = {
        isExchangeSheetVisible = false
        preferredExchangeLevelId = null
    }
    // 兑换进行中不允许收起
    val onExchangeDismissRequest: () -> Unit = {
        if (!isExchangeInProgress) {
            dismissExchange()
        }
    }
    val backGate = remember {
        EpisodeBackGate({ false }, castRecoveryLeaveGateShared())
    }
    // Back goes to the exchange sheet first, then exits fullscreen, and only then leaves the
    // screen. An exchange in progress swallows back without dismissing.
    val onBackPressed: () -> Unit = {
        when {
            showExchangePresentation -> if (!isExchangeInProgress) dismissExchange()
            state.screenMode.isFull -> model(EpisodeAction.SetFullscreen(false, true))
            else -> backGate.tryLeave { model(EpisodeAction.NavigateBack) }
        }
    }
    BackHandler(onBack = onBackPressed)

    // The counter is a trigger. Zero means never requested, and each increment reruns the effect,
    // so repeated requests scroll again.
    var showRecommendationsWhenLoadFinished by remember { mutableStateOf(0) }
    LaunchedEffect(showRecommendationsWhenLoadFinished) {
        if (showRecommendationsWhenLoadFinished == 0) return@LaunchedEffect
        // The state is read once when the effect starts. With no recommendations or an error, the
        // screen leaves instead of scrolling.
        val shouldScroll =
            state.recommendations.isNotEmpty() &&
                    !state.isError
        if (!shouldScroll) {
            onBack()
            return@LaunchedEffect
        }
        // 无法滚动到推荐区时直接返回
        if (!episodeContentState.scrollToRecommendations()) {
            onBack()
        }
    }

    model.collectSideEffects { effect ->
        when (effect) {
            is EpisodeSideEffect.ShowToast -> fullscreenCenteredToaster.show(effect.message)
            is EpisodeSideEffect.NavigateBack -> onBack()
            is EpisodeSideEffect.NavigateToCast ->
                navigateToCast(effect.videoId, effect.episodeId, effect.resume)
            is EpisodeSideEffect.EnterPictureInPicture -> platformWindow.enterPictureInPicture(context)
            is EpisodeSideEffect.CloseDanmakuInput -> danmakuInputOpenCoordinator.clear()
            is EpisodeSideEffect.RefreshComments ->
                commentVm.dispatchAction(CommentAction.Init(effect.videoId, 1))
            is EpisodeSideEffect.ShowDanmakuCoinPrompt -> {
                danmakuCoinPromptMessage = effect.message
                isDanmakuCoinPromptVisible = true
            }
            is EpisodeSideEffect.OpenExchange -> {
                preferredExchangeLevelId = effect.levelId
                isExchangeSheetVisible = true
                exchangeVm.dispatchAction(ExchangeAction.RefreshData)
            }
            is EpisodeSideEffect.BrowseRecommendations -> {
                // When the screen has an error, it leaves at once without scheduling the scroll.
                if (state.isError) onBack() else showRecommendationsWhenLoadFinished++
            }
            else -> Unit
        }
    }
    commentVm.collectSideEffects { effect ->
        when (effect) {
            is CommentSideEffect.ShowToast -> fullscreenCenteredToaster.show(effect.message)
            is CommentSideEffect.CopyText -> clipboardManager.setText(AnnotatedString(effect.text))
            is CommentSideEffect.CommentPosted -> model(EpisodeAction.RefreshCommentCount)
            else -> Unit
        }
    }
    reviewVm.collectSideEffects { effect ->
        when (effect) {
            is ReviewSideEffect.ShowToast -> fullscreenCenteredToaster.show(effect.message)
            is ReviewSideEffect.ReviewSubmitted -> model(EpisodeAction.RefreshReview)
            else -> Unit
        }
    }
    exchangeVm.collectSideEffects { effect ->
        when (effect) {
            is ExchangeSideEffect.ShowToast -> fullscreenCenteredToaster.show(effect.message)
            is ExchangeSideEffect.ExchangeSucceeded -> {
                isExchangeSheetVisible = false
                preferredExchangeLevelId = null
            }
            else -> Unit
        }
    }

    // 删除评论确认：统一弹出二次确认
    val pendingDeleteCommentId = commentState.pendingDeleteCommentId
    ConfirmDialog(
        pendingDeleteCommentId != null,
        "确定要删除这条评论吗？",
        { commentVm.dispatchAction(CommentAction.CancelDelete) },
        {
            // The delete is only dispatched if an id is still pending at confirm time.
            pendingDeleteCommentId?.let { pendingId ->
                commentVm.dispatchAction(CommentAction.ConfirmDelete(pendingId))
            }
        },
    )
    ConfirmDialog(
        isDanmakuCoinPromptVisible,
        danmakuCoinPromptMessage,
        { isDanmakuCoinPromptVisible = false },
        {
            isDanmakuCoinPromptVisible = false
            navigateToTaskCenter()
        },
        "去任务中心",
    )

    val navigateToLogin = rememberNavigateToLogin()

    val sendSkinOptionsNow by model.danmakuSendSkinOptions.collectAsStateWithLifecycle()
    val appNavigator = LocalNavigator.current
    // The selected skin label is plain remembered state, so it resets when the screen is
    // recreated.
    val selectedSkinLabel = remember { mutableStateOf<String?>(null) }
    // No skin panel is provided when options are null or empty.
    val danmakuSkinPanel =
        remember(sendSkinOptionsNow) {
            sendSkinOptionsNow
                ?.takeIf { it.isNotEmpty() }
                ?.let { skins ->
                    DanmakuSendSkinPanel(skins) { skin ->
                        selectedSkinLabel.value = skin.label
                    }
                }
        }

    val downloadToastAppIcon = rememberInstalledAppIcon(context)
    val outsideDanmakuMenuDismissSource = remember { DanmakuMenuOutsideDismiss() }

    // Descendants get the fullscreen-centered toaster in place of the outer one.
    CompositionLocalProvider(
        LocalDanmakuMenuOutsideDismiss provides outsideDanmakuMenuDismissSource,
        LocalPlayerTipController provides model.playerTips,
        LocalEpisodeIsPlaying provides episodeWaveAnimating(
            isPlaying,
            state.isInPictureInPictureMode,
            state.screenMode.isFull,
            lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
        ),
        LocalToaster provides fullscreenCenteredToaster,
        LocalPlayerLoginAction provides navigateToLogin,
        LocalAppBrandIcon provides downloadToastAppIcon,
        LocalDanmakuSendEmoteSet provides model.danmakuSendEmoteSet.value,
        LocalDanmakuSendSkinPanel provides danmakuSkinPanel,
    ) {
        EpisodeScreenContent(
            model = model,
            onNavigateToTaskCenter = navigateToTaskCenter,
            runOutsideFullscreen = runOutsideFullscreen,
            navigator = appNavigator,
            screenMode = renderedScreenMode,
            isLayoutInPictureInPicture = isLayoutInPictureInPicture,
            platform = platform,
            danmakuSkinOptions = sendSkinOptionsNow,
            selectedSkinLabel = selectedSkinLabel,
            activePlayer = activePlayer,
            state = state,
            danmakuController = episodeDanmakuInputController,
            openDanmakuInput = openDanmakuInput,
            playbackPauseController = playbackPauseController,
            castOccupancy = castOccupancy,
            seasonsHost = seasonsHost,
            routePreview = routePreview,
            exchangeInteractionMode = exchangeInteractionMode,
            fastSkipLockState = fastSkipLockState,
            coverUrl = currentSessionFallbackCoverUrl,
            onFullscreenRequest = onFullscreenRequest,
            requestFullscreen = requestFullscreen,
            onOpenEpisodeRoute = openEpisodeRoute,
            onBack = onBackPressed,
            castEntryHint = castEntryHint,
            danmakuMenuOutsideDismiss = outsideDanmakuMenuDismissSource,
            source = source,
            showExchangeBottomSheet = showExchangeBottomSheet,
            showExchangeSideSheet = showExchangeSideSheet,
            isExchangeSheetVisible = isExchangeSheetVisible,
            onExchangeSheetVisibleChange = { isExchangeSheetVisible = it },
            preferredExchangeLevelId = preferredExchangeLevelId,
            exchangeVm = exchangeVm,
            enterPlaceholderDanmakuEnabled = activeEnterPlaceholderDanmakuEnabled,
            episodeContentState = episodeContentState,
            availablePlayerCodes = availablePlayerCodes,
            videoId = routeVideoId,
            isNetworkOnline = isNetworkOnline,
            bannerDecisionCache = bannerDecisionCache,
            commentVm = commentVm,
            reviewVm = reviewVm,
            isWideViewport = isWideViewport,
            onAnimeRouteClick = onAnimeRouteClick,
            onEpisodeClick = openEpisode,
            onSearchClick = onSearchClick,
            enteredFromFullscreenExit = enteredFromFullscreenExit,
            isLandscapeExchangeVisible = isLandscapeExchangeVisible,
            onExchangeDismissRequest = onExchangeDismissRequest,
            fallbackAspectRatio = fallbackAspect,
            aspectRatioMode = effectiveAspectRatioMode,
            commentState = commentState,
            reviewState = reviewState,
            targetEpisode = targetEpisode,
            episodeSwitchCoverHeld = episodeSwitchCoverHeld,
            loginState = loginState,
            preRollGateActive = preRollGateActive,
            introSkipSeekingTag = introSkipSeekingTag,
            prefetchWarmGatedTag = prefetchWarmGatedTag,
            exchangeState = exchangeState,
            castSnapshot = castSnapshot,
        )
    }
}
