/*
 * Builds the episode playback page from an EpisodeViewModel plus comment, review and exchange view
 * models. EpisodeScreenImpl collects their state, wires lifecycle, audio focus, cast discovery,
 * auto-start, queued fullscreen requests and back handling, then passes the results to
 * EpisodeScreenContent inside CompositionLocal providers. Below it, episodeScreenContent hosts the
 * video and calls the body, which moves one player between a full-size box and the overlay layout,
 * and EpisodeModeLayout picks a layout for each ScreenMode. Control goes to the models as
 * EpisodeAction, CommentAction, ReviewAction or ExchangeAction values, and results come back
 * through their state flows and collected side effects. The small top-level functions read or
 * write State holders, forward a single action, or decide auto-start, back handling and aspect
 * ratio.
 */
package com.yy.myuko.shared.presentation.screen.episode

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import co.touchlab.kermit.Logger
import com.yy.myuko.core.system.LocalContext
import com.yy.myuko.core.system.window.PlatformWindow
import com.yy.myuko.core.ui.foundation.effect.DarkStatusBarAppearance
import com.yy.myuko.core.ui.foundation.effect.KeepScreenOnEffect
import com.yy.myuko.core.ui.foundation.effect.OnLifecycleEvent
import com.yy.myuko.core.ui.foundation.layout.LocalPlatformWindow
import com.yy.myuko.core.ui.foundation.layout.currentAppWindowAdaptiveInfo
import com.yy.myuko.core.ui.foundation.layout.isInMultiWindow
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavigationStartMarks
import com.yy.myuko.feature.cast.ssdp.discoverDevices
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuOutsideDismiss
import com.yy.myuko.feature.danmaku.interaction.LocalDanmakuMenuOutsideDismiss
import com.yy.myuko.feature.danmaku.interaction.danmakuMenuOutsideTapDismiss
import com.yy.myuko.feature.videoplayer.data.isPlayingOrStalled
import com.yy.myuko.feature.videoplayer.data.playbackStateWithStall
import com.yy.myuko.feature.videoplayer.data.playbackStateWithStallFlow
import com.yy.myuko.feature.videoplayer.data.playingOrStalledFlow
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.cast.CastSessionSnapshot
import com.yy.myuko.shared.domain.cast.CastSessionState
import com.yy.myuko.shared.domain.cast.castSessionStateLogKey
import com.yy.myuko.shared.domain.category.model.toPositiveCategoryIdOrNull
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.presentation.app.DrawBehindAppNavigationBarEffect
import com.yy.myuko.shared.presentation.component.exchange.ExchangeAction
import com.yy.myuko.shared.presentation.component.exchange.ExchangeBottomSheet
import com.yy.myuko.shared.presentation.component.exchange.ExchangeEffect
import com.yy.myuko.shared.presentation.component.exchange.ExchangeState
import com.yy.myuko.shared.presentation.component.exchange.ExchangeViewModel
import com.yy.myuko.shared.presentation.membership.component.rememberCurrentMembership
import com.yy.myuko.shared.presentation.navigation.EpisodeRouter
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import com.yy.myuko.shared.presentation.navigation.navigateToSkinStore
import com.yy.myuko.shared.presentation.screen.cast.CastEntitlementUnlockSheet
import com.yy.myuko.shared.presentation.screen.cast.CastRecoveryOverlay
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentEffect
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentViewModel
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputAutoPauseEffect
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSendSkinPanel
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSkinOption
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSkinPurchaseHost
import com.yy.myuko.shared.presentation.screen.episode.component.LocalAppBrandIcon
import com.yy.myuko.shared.presentation.screen.episode.component.LocalDanmakuSendEmoteSet
import com.yy.myuko.shared.presentation.screen.episode.component.LocalDanmakuSendSkinPanel
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlaybackPauseController
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlayerLoginAction
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlayerTipController
import com.yy.myuko.shared.presentation.screen.episode.component.PlaybackAudioFocusController
import com.yy.myuko.shared.presentation.screen.episode.component.PlaybackPauseController
import com.yy.myuko.shared.presentation.screen.episode.component.RenderModePromptTipEffect
import com.yy.myuko.shared.presentation.screen.episode.component.RenderModeSwitchFailedTipEffect
import com.yy.myuko.shared.presentation.screen.episode.component.danmakuSkinStoreRouter
import com.yy.myuko.shared.presentation.screen.episode.component.localEpisodeEntryCoverUrl
import com.yy.myuko.shared.presentation.screen.episode.component.rememberAudioFocusPort
import com.yy.myuko.shared.presentation.screen.episode.component.rememberDanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.rememberGuardedQualitySelect
import com.yy.myuko.shared.presentation.screen.episode.component.rememberInstalledAppIcon
import com.yy.myuko.shared.presentation.screen.episode.component.rememberNavigateToLogin
import com.yy.myuko.shared.presentation.screen.episode.component.rememberPlaybackPauseController
import com.yy.myuko.shared.presentation.screen.episode.component.showSpeedChanged
import com.yy.myuko.shared.presentation.screen.episode.danmaku.DanmakuInputOpenCoordinator
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuBindings
import com.yy.myuko.shared.presentation.screen.episode.layout.NarrowNormalLayout
import com.yy.myuko.shared.presentation.screen.episode.layout.WideFullLayout
import com.yy.myuko.shared.presentation.screen.episode.layout.WideNormalLayout
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.ShortDramaVerticalLayout
import com.yy.myuko.shared.presentation.screen.episode.player.PlayerInteractionMode
import com.yy.myuko.shared.presentation.screen.episode.player.isEpisodeSwitchPending
import com.yy.myuko.shared.presentation.screen.episode.player.panel.LocalEpisodeIsPlaying
import com.yy.myuko.shared.presentation.screen.episode.player.panel.episodeWaveAnimating
import com.yy.myuko.shared.presentation.screen.episode.player.togglePauseByUser
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewAction
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewSideEffect
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewState
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewViewModel
import com.yy.myuko.shared.presentation.screen.episode.season.EpisodeSeasonsHost
import com.yy.myuko.shared.presentation.screen.episode.season.LocalEpisodeSeasons
import com.yy.myuko.shared.presentation.screen.episode.season.seasonTabs
import com.yy.myuko.shared.presentation.screen.episode.sleeptimer.LocalSleepTimerController
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.danmakuLikeUiStates
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.foldCountsByIdForUi
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.getDanmakuLikeUiStates
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.getFoldCountsByIdForUi
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.getVisibleDanmakuListForUi
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.visibleDanmakuListForUi
import com.yy.myuko.shared.presentation.screen.episode.statemachine.screenmode.resolveFullscreenWide
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeContentState
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeRoutePreview
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeVideoHost
import com.yy.myuko.shared.presentation.screen.episode.widget.LocalEpisodeRoutePreview
import com.yy.myuko.shared.presentation.screen.episode.widget.MovablePlayerWrapper
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEpisodeBackdropVisibility
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEpisodeContainerTransforming
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEpisodeContentState
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEpisodeRoutePreview
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEpisodeSharedMoveAnimated
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberSurfaceFreezeEnabled
import com.yy.myuko.shared.presentation.screen.episode.widget.resolveEpisodeCoverUrl
import com.yy.myuko.shared.presentation.screen.episode.widget.scrollToRecommendations
import com.yy.myuko.shared.presentation.screen.skinstore.skinStoreEntryEnabled
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState
import org.openani.mediamp.PlaybackState as MediaPlaybackState
import org.openani.mediamp.features.AspectRatioMode
import org.openani.mediamp.features.VideoAspectRatio
import org.openani.mediamp.metadata.MediaProperties

/**
 * Composes one episode route, identified by slugId, from start to end. Model flows are collected
 * with lifecycle awareness, so most values stop updating while the lifecycle is below STARTED.
 * Fullscreen, exchange, cast and back decisions are made here and handed to EpisodeScreenContent.
 * The navigation callbacks that are passed in are wrapped so that they run only after fullscreen
 * has been exited.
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
    // Because state is a delegated local, every lambda built below that reads state gets the value
    // current when it runs, not the value from the composition that created it.
    val state by model.stateCollectAsStateWithLifecycle()
    val activeEnterPlaceholderDanmakuEnabled = rememberEnterPlaceholderDanmakuEnabled()
    // Until the state becomes Active, slugId stands in as the video id, so comments and reviews
    // can start loading on the first frame. When Active later reports another id, the
    // LaunchedEffects keyed on routeVideoId run again for it.
    val routeVideoId = (state as? EpisodeState.Active)?.videoId ?: slugId
    val seasonTabs = state.seasonTabs
    val statePreviewVideoId = (state as? EpisodeState.Active)?.videoId
    val routePreview = rememberEpisodeRoutePreview(slugId, quality, token, statePreviewVideoId, ep)
    val detailCoverUrl = (state.videoDetail as? VideoDetailState.Success)?.detail?.coverUrl
    // This cover URL comes from the detail cover when one exists and otherwise from source, slugId
    // and the active video id. It reaches the content as coverUrl, and the overlay uses it as the
    // entry cover outside fullscreen.
    val currentSessionFallbackCoverUrl =
        resolveEpisodeCoverUrl(
            detailCoverUrl,
            source,
            slugId,
            (state as? EpisodeState.Active)?.videoId
        )
    // With fewer than two season tabs the host is None, so no season switcher is offered. For
    // example, one tab gives None, and two tabs give a host whose selection sends SelectSeason.
    // The remember is keyed on the tabs and the model, so the callback is rebuilt only when one of
    // those changes.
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
    // getOrNull returns null instead of throwing when Koin has no binding. The lookup runs once,
    // because this remember has no keys.
    val networkMonitor = remember {
        KoinPlatform.getKoin().getOrNull<DownloadNetworkMonitor>()
    }
    // 无网络监听时视为在线
    val isNetworkOnline =
        networkMonitor?.isOnline?.collectAsStateWithLifecycle()?.value
            ?: true
    // This cache may be null for the same reason and is passed through to the layouts without a
    // null check here.
    val bannerDecisionCache =
        remember { KoinPlatform.getKoin().getOrNull<WatchAdVipBannerDecisionCache>() }

    // The State object is kept alongside the delegate because effects below take it as a key or
    // parameter. The object stays the same when the player is swapped, so those effects read the
    // new player without restarting.
    val activePlayerState = model.activePlayer.collectAsStateWithLifecycle()
    val activePlayer by activePlayerState
    val targetEpisode by model.activeEpisodeNum.collectAsStateWithLifecycle()
    val episodeSwitchCoverHeld by model.episodeSwitchCoverHeld.collectAsStateWithLifecycle()
    // The ratio is parsed again only when the default ratio string changes. For example, "16:9"
    // gives about 1.78, and a malformed value gives null.
    val fallbackAspect = remember(state.videoDetailData?.defaultAspectRatio) {
        parseMediaAspectRatio(state.videoDetailData?.defaultAspectRatio)
    }
    // When the active player has no VideoAspectRatio feature, the mode falls back to FIT.
    val effectiveAspectRatioMode =
        activePlayer.features[VideoAspectRatio]?.mode?.collectAsStateWithLifecycle()?.value
            ?: AspectRatioMode.FIT
    val castSnapshot by model.castSessionSnapshot.collectEpisodeCastSnapshot()
    // Occupancy is recomputed whenever either the cast snapshot or the episode state changes. Each
    // new state from the model therefore recomputes it.
    val castOccupancy = remember(castSnapshot, state) {
        effectiveCastOccupancyOf(castSnapshot, state)
    }

    // This key marks which episode the active player holds. A change in it is how an episode
    // switch is detected for audio focus and for the phone fallback baseline.
    val activeEpisodeKey = model.activeEpisodeKeyForPlayerOrNull(activePlayer)
    val preRollGateActive by model.preRollGateActive.collectAsStateWithLifecycle()
    val introSkipSeekingTag by model.introSkipSeekingTag.collectAsStateWithLifecycle()
    val prefetchWarmGatedTag by model.prefetchWarmGatedTag.collectAsStateWithLifecycle()
    val playbackPauseController = rememberPlaybackPauseController(activePlayer)
    val episodeDanmakuInputController =
        rememberDanmakuInputPlaybackController(activePlayer, playbackPauseController)
    // Each sleep deadline goes through the danmaku input controller, which decides how to pause by
    // using the pause controller. The collector restarts if the model or either controller is
    // replaced.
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
    // The entry counts as connected only when casting is available at all and the model reports a
    // connection.
    val castSessionConnected = castEntryAvailable && model.isCastConnected
    // 投屏入口提示：不可投屏时清 false；已为 true 时不再重复发现
    val castEntryHint by produceState(
        castSessionConnected,
        slugId,
        context,
        castEntryAvailable
    ) {
        // produceState restarts whenever any of its four keys changes, and it starts from
        // castSessionConnected. This check clears the hint as soon as casting becomes unavailable.
        if (!castEntryAvailable) {
            value = false
            return@produceState
        }
        // A hint that is already true, such as one seeded from a connected session, is kept
        // without starting device discovery.
        if (value) return@produceState
        // Discovery is reduced to whether any device was found. awaitCastEntryHint gets a 12
        // second limit and a callback that records the discovery on the model, and its result
        // becomes the hint.
        value = awaitCastEntryHint(
            discoverDevices(context = context).map { devices -> devices.isNotEmpty() },
            12.seconds,
            { model.markCastDeviceDiscovered() }
        )
    }

    // viewModel scopes the instance to the current ViewModelStoreOwner, so recompositions and
    // configuration changes reuse it. The Koin factory runs only when no instance exists yet.
    val commentVm = viewModel<CommentViewModel> { KoinPlatform.getKoin().get() }
    val commentState by commentVm.stateCollectAsStateWithLifecycle()

    // The explicit key keeps this ExchangeViewModel apart from any other instance of the same
    // class under the same owner.
    val exchangeVm = viewModel<ExchangeViewModel>(key = "episode-vip-exchange") { KoinPlatform.getKoin().get() }
    val exchangeState by exchangeVm.stateCollectAsStateWithLifecycle()

    val reviewVm = viewModel<ReviewViewModel> { KoinPlatform.getKoin().get() }
    val reviewState by reviewVm.stateCollectAsStateWithLifecycle()

    val toaster = LocalToaster.current
    // The fullscreen check reads model.state.value at the moment a toast is shown, so it follows
    // the current screen mode without rebuilding the toaster. It replaces LocalToaster for the
    // content further down.
    val fullscreenCenteredToaster = remember(toaster, model) {
        FullscreenCenteredToaster(toaster) { model.state.value.screenMode.isFull }
    }

    val audioFocusPort = rememberAudioFocusPort()
    // The pause and resume lambdas read the activePlayer delegate when they are called. They
    // therefore act on the current player even though this remember is not keyed on it.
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
    // The controller starts when it enters composition and is released when it leaves, or when a
    // new controller replaces it.
    DisposableEffect(audioFocusController) {
        audioFocusController.start()
        onDispose {
            audioFocusController.release()
        }
    }
    LaunchedEffect(audioFocusController, activePlayer) {
        // Every playback state change, including stalls, is forwarded to the controller.
        // Collection restarts when the player is swapped.
        playbackStateWithStallFlow(activePlayer).collect(audioFocusController::onPlaybackStateChanged)
    }

    val isCastDisconnected = castSnapshot.state is CastSessionState.Disconnected
    // Any cast state other than Disconnected counts as casting.
    val isCasting = !isCastDisconnected
    // SideEffect runs after every committed composition, so the controller is told the casting
    // flag on each recomposition, not only when the flag changes.
    SideEffect {
        audioFocusController.onCastingChanged(isCasting)
    }
    // 切集时通知音频焦点控制器
    var audioFocusEpisodeKey by remember(audioFocusController) { mutableStateOf(activeEpisodeKey) }
    // The first composition stores the current key, so no change is reported then. On a switch
    // from A to B the keys differ, and after commit the SideEffect stores B and calls
    // onEpisodeChanged once. Writing B causes a recomposition in which the keys match again. A
    // composition that is discarded never fires the call.
    if (audioFocusEpisodeKey != activeEpisodeKey) {
        SideEffect {
            audioFocusEpisodeKey = activeEpisodeKey
            audioFocusController.onEpisodeChanged()
        }
    }

    val scope = rememberCoroutineScope()
    val fastSkipLockState = model.fastSkipLockState
    val clipboardManager = LocalClipboardManager.current
    // These sheet and prompt flags use rememberSaveable, so they are restored after activity
    // recreation.
    var isExchangeSheetVisible by rememberSaveable { mutableStateOf(false) }
    var preferredExchangeLevelId by rememberSaveable { mutableStateOf<String?>(null) }
    var isDanmakuCoinPromptVisible by rememberSaveable { mutableStateOf(false) }
    var danmakuCoinPromptMessage by rememberSaveable { mutableStateOf("") }
    val danmakuInputOpenCoordinator = remember { DanmakuInputOpenCoordinator() }
    var restoreFullscreenOnReturn by rememberSaveable { mutableStateOf(false) }

    // Opening the danmaku input goes through the coordinator. Effects below call clear() on it
    // whenever the presentation, selection, session or screen mode changes.
    val openDanmakuInput: (() -> Unit) -> Unit = { open ->
        danmakuInputOpenCoordinator.request(model, open)
    }
    // 先退出全屏再执行跳转
    val runOutsideFullscreen: (() -> Unit) -> Unit = { action ->
        scope.launch {
            // The block runs in rememberCoroutineScope, so the action waits until exitFullscreen
            // returns. It is dropped if the screen leaves composition first.
            platformWindow.exitFullscreen(context)
            action()
        }
    }
    val navigateToCast: (String, String, Boolean) -> Unit = { videoId, episodeId, resume ->
        runOutsideFullscreen { onNavigateToCast(videoId, episodeId, resume) }
    }
    // While in picture-in-picture, any visible toast is dismissed before leaving for the other
    // episode.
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
            // The selection is read when the user acts. With nothing selected, the episode number
            // and name are passed as null.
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

    LaunchedEffect(routeVideoId) {
        // Init is sent only when the comment model holds a different video. Returning to this
        // route therefore does not reset comments that are already loaded.
        if (commentVm.state.value.videoId != routeVideoId) {
            commentVm.dispatchAction(CommentAction.Init(routeVideoId, 1))
        }
    }
    LaunchedEffect(routeVideoId) {
        // The same guard keeps an already initialised review model from reloading for the same
        // video.
        if (reviewVm.state.value.videoId != routeVideoId) {
            reviewVm.dispatchAction(ReviewAction.Init(routeVideoId))
        }
    }
    // 网络恢复后重试点评
    LaunchedEffect(reviewVm, isNetworkOnline) {
        // The effect also runs on first composition, so a page that opens while online sends one
        // Retry at once, and each later change back to online sends another.
        if (isNetworkOnline) {
            reviewVm.dispatchAction(ReviewAction.Retry)
        }
    }

    DarkStatusBarAppearance()
    val lifecycleOwner = LocalLifecycleOwner.current
    // When the screen leaves composition, or the model or owner changes, the model is told whether
    // the owner is still at least STARTED. The value is read at disposal time.
    DisposableEffect(model, lifecycleOwner) {
        onDispose {
            model(
                EpisodeAction.ChangeAppForeground(
                    lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                )
            )
        }
    }
    // The current lifecycle state is reported on entry, without waiting for the next lifecycle
    // event.
    LaunchedEffect(lifecycleOwner) {
        model(
            EpisodeAction.ChangeAppForeground(
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            )
        )
    }
    // Only ON_RESUME and ON_STOP are handled here. A screen that is paused but still started
    // therefore keeps reporting foreground.
    OnLifecycleEvent { event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                model(EpisodeAction.ChangeAppForeground(true))
                exchangeVm.dispatchAction(ExchangeAction.RefreshData)
            }

            // On stop the model hears about the background first, then the danmaku input
            // controller, then the audio focus controller.
            Lifecycle.Event.ON_STOP -> {
                model(EpisodeAction.ChangeAppForeground(false))
                episodeDanmakuInputController.onAppBackground(playbackPauseController)
                audioFocusController.onAppBackground()
            }

            else -> {}
        }
    }
    LaunchedEffect(model, lifecycleOwner, episodeDanmakuInputController, playbackPauseController) {
        // The seed is taken from the current value, so the first emission is not mistaken for a
        // change. Only a change from true to false while the page is below STARTED closes the
        // input.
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

    // The flow is remembered per player so that recomposition does not resubscribe. The initial
    // value is read synchronously from the player so the first frame already has a state.
    val mediaPlaybackState by remember(activePlayer) { playbackStateWithStallFlow(activePlayer) }
        .collectAsStateWithLifecycle(playbackStateWithStall(activePlayer))
    val playingOrStalled by remember(activePlayer) { playingOrStalledFlow(activePlayer) }
        .collectAsStateWithLifecycle(isPlayingOrStalled(activePlayer))
    // This flag drives the screen-on effect, the media session and the wave animation local.
    // Whether a placeholder player counts as playing is decided by episodeShowsPlaying.
    val isPlaying = episodeShowsPlaying(isPlaceholderPlayer(activePlayer), playingOrStalled)
    // Unlike the other collectors, collectAsState keeps collecting in every lifecycle state. It
    // feeds the RESUMED check used for the wave animation below.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // The effect restarts on every playback state change and passes along the player that is
    // current at that moment.
    LaunchedEffect(episodeDanmakuInputController, mediaPlaybackState) {
        episodeDanmakuInputController.onPlaybackStateChanged(activePlayer, mediaPlaybackState)
    }
    // KeepScreenOnEffect is in composition only while isPlaying is true.
    if (isPlaying) {
        KeepScreenOnEffect()
    }

    val mediaProperties by remember(activePlayer) { activePlayer.mediaProperties }
        .collectAsStateWithLifecycle()
    // A duration of 0 is reported while the media properties are unknown.
    val durationMillis = mediaProperties?.durationMillis ?: 0L
    // The speed comes only from an Active state whose playback is Playing. In every other case it
    // is reported as 1.0.
    val playbackSpeed =
        ((state as? EpisodeState.Active)?.playback as? PlaybackState.Playing)?.playbackSpeed ?: 1.0f
    // Arguments in order: whether the session is local (not casting), title, episode name, the
    // playing flag, a toggle that tells the danmaku input controller before toggling, next and
    // previous flags with their actions, a live position reader, duration, speed, seek, and
    // whether the player is paused for buffering.
    EpisodeMediaSessionEffect(
        isCastDisconnected,
        state.videoDetailData?.title,
        state.selection?.episodeName,
        isPlaying,
        {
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

    // The consumed flag is saveable, so a recreated screen does not start playback a second time
    // in a once-only session.
    var startPlaybackConsumed by rememberSaveable { mutableStateOf(false) }
    // Computed once for each slugId and model pair. It decides whether this route may start
    // playback one time even with auto-play off.
    val startPlaybackOnce = remember(slugId, model) { model.isColdStartCastResumeArmedFor(slugId) }
    // The start mode is decided once when the effect starts, from the values at that moment. If
    // startPlaybackConsumed flips later, a Once mode stops starting playback on later signals.
    LaunchedEffect(state.isAutoPlayEnabled, startPlaybackOnce) {
        val autoPlayEnabled = state.isAutoPlayEnabled
        // Traces: with auto-play on, the mode is Always. With auto-play off, once armed and not
        // consumed, it is Once. With consumed true, it is Off and the effect returns at once.
        val mode = episodeAutoStartMode(autoPlayEnabled, startPlaybackOnce, startPlaybackConsumed)
        if (mode == EpisodeAutoStartMode.Off) return@LaunchedEffect
        // snapshotFlow recomputes the signal whenever any state read inside the block changes.
        // collectLatest abandons a handler that is still running when a newer signal arrives.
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
            if (signal.shouldAutoStart && !(mode == EpisodeAutoStartMode.Once && startPlaybackConsumed)) {
                // The flag passed along is the auto-play value captured when the effect started,
                // not the value read from the latest signal.
                model(EpisodeAction.StartPlayback(autoPlayEnabled))
                // The consumed flag is set only when the once-only start was armed. In Always
                // mode, every signal with shouldAutoStart set sends StartPlayback again.
                if (startPlaybackOnce) {
                    startPlaybackConsumed = true
                }
            }
        }
    }

    // The baseline captures the player position each time the player or the episode key changes.
    val phoneFallbackBaseline = remember(activePlayer, activeEpisodeKey) {
        PhoneFallbackBaseline(activePlayer.currentPositionMillis)
    }
    // Each cast snapshot is paired with the live player position at the moment it arrives.
    LaunchedEffect(model, phoneFallbackBaseline, activePlayerState) {
        model.castSessionSnapshot.collect { snapshot ->
            phoneFallbackBaseline.onCastSnapshot(snapshot, activePlayer.currentPositionMillis)
        }
    }
    // The report effect takes the player State object rather than its value, so it sees player
    // swaps. It also asks the model whether cast has already recorded the episode's progress.
    PlayerSwitchFallbackReportEffect(
        activePlayerState,
        activeEpisodeKey,
        phoneFallbackBaseline,
        model::isEpisodeProgressRecordedByCast,
        { progress -> model(progress) },
    )
    DisposableEffect(Unit) {
        onDispose {
            // Whether the screen was fullscreen is recorded at disposal, and rememberSaveable
            // keeps the value for when the screen is composed again.
            restoreFullscreenOnReturn = model.state.value.screenMode.isFull
        }
    }
    // With WideFull and no picture-in-picture, every return to RESUMED resends SetFullscreen(true,
    // true).
    ReapplyWideFullOnResumeEffect(state.screenMode, state.isInPictureInPictureMode) {
        model(EpisodeAction.SetFullscreen(true, true))
    }

    val windowAdaptiveInfo = currentAppWindowAdaptiveInfo()
    // The viewport counts as wide when its width is at least 840 dp or its height is under 480 dp.
    // For example, 800x400 is wide because of the short height, while 600x900 is narrow.
    val isWideViewport =
        windowAdaptiveInfo.windowSizeClass.isWidthAtLeastBreakpoint(840) ||
            !windowAdaptiveInfo.windowSizeClass.isHeightAtLeastBreakpoint(480)
    // The rail layout depends only on width: 840 dp and up.
    val isWideRailLayout = windowAdaptiveInfo.windowSizeClass.isWidthAtLeastBreakpoint(840)
    // The state flag and the window's own picture-in-picture report are combined into one value
    // for layout decisions.
    val isLayoutInPictureInPicture = resolveLayoutInPictureInPicture(
        state.isInPictureInPictureMode,
        rememberWindowInPictureInPicture()
    )
    // The rendered mode can differ from state.screenMode while fullscreen is being exited. Layout,
    // exchange and navigation bar decisions below use the rendered mode.
    val renderedScreenMode = rememberFullscreenExitRenderedMode(
        state.screenMode,
        isWideViewport,
        isLayoutInPictureInPicture
    )
    val enteredFromFullscreenExit = rememberEnteredFromFullscreenExit(renderedScreenMode)
    val isLoggedIn = loginState is LoginState.LoggedIn
    // 登出时收起兑换面板
    LaunchedEffect(isLoggedIn) {
        // This also runs on first composition, so saved exchange flags restored into a logged-out
        // session are cleared at once.
        if (!isLoggedIn) {
            isExchangeSheetVisible = false
            preferredExchangeLevelId = null
        }
    }
    // The exchange shows only when the sheet was requested and the user is logged in. The
    // landscape overlay, side sheet and bottom sheet are then picked from the rendered mode and
    // the rail layout.
    val showExchangePresentation = shouldShowExchangePresentation(isExchangeSheetVisible, isLoggedIn)
    val isLandscapeExchangeVisible = shouldShowLandscapeExchangeOverlay(showExchangePresentation, renderedScreenMode)
    val showExchangeSideSheet =
        shouldShowExchangeSideSheet(showExchangePresentation, isWideRailLayout, renderedScreenMode)
    val showExchangeBottomSheet =
        shouldShowExchangeBottomSheet(showExchangePresentation, renderedScreenMode, isWideRailLayout)
    // The player section is built once, so it receives this State object and reads the current
    // interaction mode through it.
    val exchangeInteractionMode = rememberUpdatedState(
        if (isLandscapeExchangeVisible) PlayerInteractionMode.ExchangeEmbedded else PlayerInteractionMode.Normal
    )
    EpisodeSystemNavigationEffect(renderedScreenMode, isLayoutInPictureInPicture)
    // The exchange data is refreshed each time the landscape overlay appears.
    LaunchedEffect(isLandscapeExchangeVisible) {
        if (isLandscapeExchangeVisible) {
            exchangeVm.dispatchAction(ExchangeAction.RefreshData)
        }
    }
    LaunchedEffect(episodeDanmakuInputController, renderedScreenMode, state.isInPictureInPictureMode) {
        // A pending danmaku input request is dropped before the controller hears about the new
        // presentation, so input queued for the old layout cannot open in the new one.
        danmakuInputOpenCoordinator.clear()
        episodeDanmakuInputController.onScreenPresentationChanged(
            renderedScreenMode,
            state.isInPictureInPictureMode
        )
    }
    LaunchedEffect(episodeDanmakuInputController, state.selection) {
        // A change of selection likewise drops any queued input request before the controller is
        // told about the new session.
        danmakuInputOpenCoordinator.clear()
        episodeDanmakuInputController.onPlaybackSessionChanged(state.selection)
    }
    LaunchedEffect(state.danmaku.accountSession, state.playback, state.screenMode) {
        // Account session, playback or screen mode changes only clear the queued request.
        danmakuInputOpenCoordinator.clear()
    }
    LaunchedEffect(isWideViewport) {
        // The viewport ratio is reported on entry and again whenever the wide flag flips.
        model(EpisodeAction.ChangeViewportRatio(isWideViewport))
    }

    // On a wide viewport no rotation is needed, so the result is true. Otherwise the result is
    // whatever the orientation request on the context returns.
    val applyFullscreenOrientation: (Boolean) -> Boolean = { fullscreen ->
        isWideViewport || context.requestFullscreenOrientation(fullscreen)
    }
    val fullscreenQueue = remember { FullscreenRequestQueue() }
    // Each queued request bumps this counter, and the bump restarts the timeout effect below.
    var fullscreenQueuedSeq by remember { mutableIntStateOf(0) }
    // Fullscreen counts as switching while the selected episode differs from the target episode,
    // or while the switch cover is held.
    val fullscreenSwitching =
        isEpisodeSwitchPending(state.selection?.episodeNum, targetEpisode) || episodeSwitchCoverHeld
    // rememberUpdatedState lets the requester, built once per model and queue, read the current
    // switching flag, orientation lambda and failure flag.
    val fullscreenSwitchingState = rememberUpdatedState(fullscreenSwitching)
    val currentApplyFullscreenOrientation by rememberUpdatedState(applyFullscreenOrientation)
    val fullscreenSwitchFailedState = rememberUpdatedState(
        state.isError ||
            state.playback is PlaybackState.Error ||
            mediaPlaybackState == MediaPlaybackState.ERROR
    )
    // Arguments: the queue, the switching state, a lambda that applies the orientation, a lambda
    // that sends SetFullscreen(fullscreen, true), and a lambda that bumps the counter when a
    // request is queued.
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
        // When the switching flag flips, the queue is drained against the current fullscreen flag.
        // A non-null result is the fullscreen value to apply now.
        val fullscreen = fullscreenQueue.drain(fullscreenSwitching, model.state.value.screenMode.isFull)
        if (fullscreen != null) {
            model(EpisodeAction.SetFullscreen(fullscreen, true))
        }
    }
    // 排队超时兜底
    LaunchedEffect(fullscreenQueuedSeq) {
        // A counter of 0 means nothing has been queued yet, so no timeout is armed.
        if (fullscreenQueuedSeq == 0) return@LaunchedEffect
        // A new queued request changes the key, which cancels this wait and starts a fresh 8
        // seconds.
        delay(8000L)
        val current = model.state.value
        // The timeout drain takes the current fullscreen flag, whether the page is RESUMED, and
        // whether loading or playback has failed, read from both the remembered flag and the
        // latest model state.
        val fullscreen = fullscreenQueue.drainOnTimeout(
            current.screenMode.isFull,
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
            fullscreenSwitchFailedState.value || current.isError || current.playback is PlaybackState.Error
        )
        if (fullscreen != null) {
            model(EpisodeAction.SetFullscreen(fullscreen, true))
        }
    }
    val onFullscreenRequest: (Boolean) -> Unit = { fullscreen ->
        if (fullscreen == state.screenMode.isFull) {
            fullscreenQueue.clear()
        } else {
            requestFullscreen(fullscreen)
        }
    }

    // Only the landscape overlay counts as an exchange in progress. A bottom or side sheet never
    // blocks dismissal through this flag.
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
    // The gate is remembered without keys. Its first argument always answers false, and its second
    // is the shared cast recovery leave gate.
    val backGate = remember {
        EpisodeBackGate({ false }, castRecoveryLeaveGateShared())
    }
    // Back is checked in order: open exchange, then fullscreen, then the leave gate. While the
    // landscape exchange is in progress, back is consumed and does nothing. In fullscreen it only
    // exits fullscreen.
    val onBackPressed: () -> Unit = {
        when {
            showExchangePresentation -> if (!isExchangeInProgress) dismissExchange()
            state.screenMode.isFull -> model(EpisodeAction.SetFullscreen(false, true))
            else -> backGate.tryLeave { model(EpisodeAction.NavigateBack) }
        }
    }
    BackHandler(onBack = onBackPressed)

    // The counter works as a trigger. Each browse request increments it, and 0 means none has
    // arrived yet.
    var showRecommendationsWhenLoadFinished by remember { mutableStateOf(0) }
    LaunchedEffect(showRecommendationsWhenLoadFinished) {
        if (showRecommendationsWhenLoadFinished == 0) return@LaunchedEffect
        // Scrolling is tried only when recommendations exist and the page has not failed. The
        // state is read when the effect runs.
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

    // Side effects from the episode model are handled here. Navigation effects go through the
    // wrappers above, so they run only after fullscreen has been exited.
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
                // On an error page, browsing recommendations simply leaves. Otherwise the counter
                // is bumped so the scroll effect runs.
                if (state.isError) onBack() else showRecommendationsWhenLoadFinished++
            }
            else -> Unit
        }
    }
    // Comment messages use the fullscreen-centred toaster. A newly posted comment asks the episode
    // model to refresh its comment count.
    commentVm.collectSideEffects { effect ->
        when (effect) {
            is CommentEffect.ShowMessage -> fullscreenCenteredToaster.show(effect.message)
            is CommentEffect.CopyToClipboard -> clipboardManager.setText(AnnotatedString(effect.text))
            is CommentEffect.CommentPosted -> model(EpisodeAction.RefreshCommentCount)
            else -> Unit
        }
    }
    // A submitted review asks the episode model to refresh its review data.
    reviewVm.collectSideEffects { effect ->
        when (effect) {
            is ReviewSideEffect.ShowToast -> fullscreenCenteredToaster.show(effect.message)
            is ReviewSideEffect.ReviewSubmitted -> model(EpisodeAction.RefreshReview)
            else -> Unit
        }
    }
    // A successful exchange closes the sheet and forgets the preferred level.
    exchangeVm.collectSideEffects { effect ->
        when (effect) {
            is ExchangeEffect.ShowMessage -> fullscreenCenteredToaster.show(effect.message)
            is ExchangeEffect.ExchangeSuccess -> {
                isExchangeSheetVisible = false
                preferredExchangeLevelId = null
            }
            else -> Unit
        }
    }

    // 删除评论确认：统一弹出二次确认
    val pendingDeleteCommentId = commentState.pendingDeleteCommentId
    // The dialog stays visible while a pending id exists. Confirming dispatches a delete for the
    // id captured when the dialog was composed, and cancelling sends CancelDeleteComment.
    ConfirmDialog(
        pendingDeleteCommentId != null,
        "确定要删除这条评论吗？",
        { commentVm.dispatchAction(CommentAction.CancelDeleteComment) },
        {
            pendingDeleteCommentId?.let { pendingId ->
                commentVm.dispatchAction(CommentAction.DeleteComment(pendingId))
            }
        },
    )
    // Dismissing only hides the prompt. Confirming hides it first and then opens the task center
    // after leaving fullscreen.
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
    val selectedSkinLabel = remember { mutableStateOf<String?>(null) }
    // The panel is null when the options are null or empty, and no skin panel is provided then.
    // Picking a skin stores its label in selectedSkinLabel, which the content also receives.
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
    // The same dismiss source is provided as a local and also passed as a parameter, so overlays
    // and content share one instance.
    val outsideDanmakuMenuDismissSource = remember { DanmakuMenuOutsideDismiss() }

    // Providing LocalToaster here sends every toast in the subtree through the fullscreen-centred
    // toaster. The wave animation flag combines playing, picture-in-picture, fullscreen and
    // whether the lifecycle is RESUMED.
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

private fun episodeNoOp() {
}

private fun episodeIgnoreText(text: String) {
}

/**
 * These two helpers read and write the tick held in a MutableIntState.
 */
private fun fullscreenRequestTick(state: MutableIntState): Int {
    return state.intValue
}

private fun setFullscreenRequestTick(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * The predicate is read from its State when called, so the latest lambda decides.
 */
private fun canRequestFullscreen(predicate: State<(Boolean) -> Boolean>, wide: Boolean): Boolean {
    return predicate.value(wide)
}

private fun requestFullscreen(viewModel: EpisodeViewModel, wide: Boolean) {
    viewModel.invoke(EpisodeAction.SetFullscreen(wide, true))
}

/**
 * Increments the tick by one, for example from 3 to 4.
 */
private fun bumpFullscreenRequestTick(state: MutableIntState) {
    setFullscreenRequestTick(state, fullscreenRequestTick(state) + 1)
}

/**
 * Enabling asks the requester for fullscreen using the current isWide flag. Disabling empties the
 * queue and then sends SetFullscreen with the current isWide flag and false as its second
 * argument.
 */
private fun onFullscreenToggle(
    requestFullscreen: (Boolean) -> Unit,
    queue: FullscreenRequestQueue,
    viewModel: EpisodeViewModel,
    episodeState: State<EpisodeState>,
    enabled: Boolean,
) {
    if (enabled) {
        requestFullscreen(episodeStateOf(episodeState).screenMode.isWide)
    } else {
        // Leaving fullscreen drops any queued request first
        queue.cancel()
        viewModel.invoke(EpisodeAction.SetFullscreen(episodeStateOf(episodeState).screenMode.isWide, false))
    }
}

/**
 * Clears the prompt flag before clearing its text.
 */
private fun resetFullscreenPrompt(flagState: MutableState<Boolean>, textState: MutableState<String?>) {
    setFullscreenPromptFlag(flagState, false)
    setFullscreenPromptText(textState, null)
}

/**
 * Runs the action only when blocked is false.
 */
private fun invokeUnlessBlocked(blocked: Boolean, action: () -> Unit) {
    if (!blocked) {
        action()
    }
}

/**
 * The back press goes through the gate. Inside it, the report's visibility and submitting flags
 * are read at the moment back is handled. Argument mapping: when the exchange is shown and locked
 * is true, back is consumed with no action, and when the report is open and submitting, back is
 * consumed as well.
 */
private fun onEpisodeBackPressed(
    gate: EpisodeBackGate,
    showExchange: Boolean,
    onDismissExchange: () -> Unit,
    locked: Boolean,
    episodeState: State<EpisodeState>,
    viewModel: EpisodeViewModel,
) {
    gate.onBack {
        val reportVisible = episodeStateOf(episodeState).danmakuReport.isVisible
        val reportSubmitting = episodeStateOf(episodeState).danmakuReport.isSubmitting
        handleEpisodeBack(
            showExchange,
            onDismissExchange,
            { viewModel.invoke(EpisodeAction.PressBack) },
            locked,
            reportVisible,
            reportSubmitting,
            { viewModel.invoke(EpisodeAction.DismissDanmakuReport) },
        )
    }
}

internal fun intStateValue(state: MutableState<Int>): Int {
    return state.value
}

internal fun setIntStateValue(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun playerOf(state: State<MediampPlayer>): MediampPlayer {
    return state.value
}

private fun cancelDeleteComment(viewModel: CommentViewModel) {
    viewModel.dispatchAction(CommentAction.CancelDeleteComment)
}

/**
 * A null id makes the confirm do nothing.
 */
private fun confirmDeleteComment(commentId: String?, viewModel: CommentViewModel) {
    if (commentId != null) {
        viewModel.dispatchAction(CommentAction.DeleteComment(commentId))
    }
}

private fun dismissDialog(state: MutableState<Boolean>) {
    episodeLambdaSetDialogFlag(state, false)
}

/**
 * The dialog is hidden before the action runs, so the action cannot be shadowed by the still-open
 * dialog.
 */
private fun dismissDialogThen(action: () -> Unit, state: MutableState<Boolean>) {
    episodeLambdaSetDialogFlag(state, false)
    action()
}

private fun skinOptionsOf(state: State<List<DanmakuSkinOption>?>): List<DanmakuSkinOption>? {
    return state.value
}

private fun selectedSkinOptionOf(state: MutableState<DanmakuSkinOption?>): DanmakuSkinOption? {
    return state.value
}

private fun setSelectedSkinOption(state: MutableState<DanmakuSkinOption?>, option: DanmakuSkinOption?) {
    state.value = option
}

private fun selectSkinOption(state: MutableState<DanmakuSkinOption?>, option: DanmakuSkinOption) {
    setSelectedSkinOption(state, option)
}

internal fun optionalIntValue(state: State<Int?>): Int? {
    return state.value
}

/**
 * Hosts the episode video and body. It adds the render-mode tip effects and, when skin options
 * exist, the skin purchase host. It merges relay and mounted players, then passes EpisodeVideoHost
 * a body lambda that calls episodeScreenBody with all of its inputs.
 */
@Composable
private fun episodeScreenContent(
    viewModel: EpisodeViewModel,
    onExchangeRequest: () -> Unit,
    runNavigation: (() -> Unit) -> Unit,
    navigator: MyukoNavigator,
    screenMode: ScreenMode,
    videoEnabled: Boolean,
    transitionKey: String,
    skinOptionsState: State<List<DanmakuSkinOption>?>,
    selectedSkinState: MutableState<DanmakuSkinOption?>,
    playerState: State<MediampPlayer>,
    episodeState: State<EpisodeState>,
    danmakuInputController: DanmakuInputPlaybackController,
    onDanmakuInputChange: Function1<*, *>,
    playbackPauseController: PlaybackPauseController,
    castOccupancy: CastOccupancy,
    seasonsHost: EpisodeSeasonsHost,
    routePreview: EpisodeRoutePreview,
    previewState: State<*>,
    fastSkipLockState: PlayerFastSkipLockState,
    hostTag: String,
    onHostEvent: Function1<*, *>,
    onPreviewEvent: Function1<*, *>,
    onPreviewOpen: () -> Unit,
    onPreviewClose: () -> Unit,
    danmakuMenuState: State<*>,
    danmakuMenuOutsideDismiss: DanmakuMenuOutsideDismiss,
    routeKey: String,
    menuVisible: Boolean,
    progressVisible: Boolean,
    menuPanelState: MutableState<*>,
    inputTextState: MutableState<*>,
    exchangeViewModel: ExchangeViewModel,
    exchangeVisible: Boolean,
    contentState: EpisodeContentState,
    seasonItems: List<*>,
    searchText: String,
    reviewVisible: Boolean,
    watchAdVipBannerDecisionCache: WatchAdVipBannerDecisionCache,
    commentViewModel: CommentViewModel,
    reviewViewModel: ReviewViewModel,
    priorityNextEpisodePlay: Boolean,
    onSeasonSelected: Function1<*, *>,
    onSeekBy: Function2<*, *, *>,
    onSeekTo: Function2<*, *, *>,
    surfaceFreezeRequested: Boolean,
    autoCastClosing: Boolean,
    onRetry: () -> Unit,
    playbackSpeed: Float?,
    aspectRatioMode: AspectRatioMode,
    castState: State<*>,
    subtitleFailureState: State<*>,
    runtimeCacheState: State<*>,
    castCooldownState: State<*>,
    castOccupiedState: State<*>,
    episodeListMatchState: State<*>,
    chipSeekState: State<*>,
    menuPanelVisibleState: State<*>,
    bottomProgressState: State<*>,
    fullscreenInputState: State<*>,
) {
    RenderModeSwitchFailedTipEffect(viewModel.playerTips)
    RenderModePromptTipEffect(viewModel.playerTips)
    // The purchase host is composed only while there is at least one skin option.
    if (!skinOptionsOf(skinOptionsState).isNullOrEmpty()) {
        val selectedOption = selectedSkinOptionOf(selectedSkinState)
        // The method reference is remembered per model, so the host gets a stable callback.
        val purchaseSkin = remember(viewModel) { viewModel::purchaseDanmakuSkin }
        DanmakuSkinPurchaseHost(
            selectedOption,
            remember { { setSelectedSkinOption(selectedSkinState, null) } },
            onExchangeRequest,
            remember(runNavigation, navigator) {
                {
                    // The skin store opens only when its entry is enabled, and navigation runs
                    // after leaving fullscreen.
                    if (skinStoreEntryEnabled()) {
                        runNavigation { navigator.navigateToSkinStore(danmakuSkinStoreRouter()) }
                    }
                }
            },
            remember(viewModel) {
                { levelIds: List<*> -> viewModel.invoke(EpisodeAction.OpenMemberGuideForBenefit(levelIds)) }
            },
            purchaseSkin,
        )
    }
    val relayPlayers by viewModel.qualityRelayPlayers.collectAsStateWithLifecycle()
    val bindHostMount by viewModel.bindHostMountState.collectAsStateWithLifecycle()
    val mountedPlayers = bindHostMount.players
    val generation = bindHostMount.generation
    // Each new bind host generation is reported to the model once.
    LaunchedEffect(generation) {
        viewModel.onBindHostMounted(generation)
    }
    // Relay players first, then any players mounted by the bind host
    val hostPlayers = remember(relayPlayers, mountedPlayers) {
        // distinct keeps the first occurrence. For example, relay [A, B] and mounted [B, C] give
        // [A, B, C]. An empty mounted list returns the relay list itself.
        if (mountedPlayers.isEmpty()) relayPlayers else (relayPlayers + mountedPlayers).distinct()
    }
    val sharedMoveAnimated = rememberEpisodeSharedMoveAnimated()
    LaunchedEffect(screenMode, sharedMoveAnimated) {
    }
    // The third argument is WideFull when the rendered mode is WideFull, and the model's screen
    // mode otherwise.
    EpisodeVideoHost(
        playerOf(playerState),
        screenMode,
        if (screenMode == ScreenMode.WideFull) screenMode else episodeStateOf(episodeState).screenMode,
        videoEnabled,
        hostPlayers,
        rememberEpisodeBackdropVisibility(transitionKey),
        rememberEpisodeContainerTransforming(transitionKey),
        rememberSurfaceFreezeEnabled(),
        sharedMoveAnimated,
    ) {
        episodeScreenBody(
            danmakuInputController,
            onDanmakuInputChange,
            videoEnabled,
            playbackPauseController,
            viewModel,
            castOccupancy,
            seasonsHost,
            routePreview,
            previewState,
            fastSkipLockState,
            hostTag,
            onHostEvent,
            onPreviewEvent,
            onPreviewOpen,
            onPreviewClose,
            episodeState,
            danmakuMenuState,
            danmakuMenuOutsideDismiss,
            routeKey,
            screenMode,
            menuVisible,
            progressVisible,
            menuPanelState,
            inputTextState,
            onExchangeRequest,
            exchangeViewModel,
            exchangeVisible,
            contentState,
            seasonItems,
            searchText,
            reviewVisible,
            watchAdVipBannerDecisionCache,
            commentViewModel,
            reviewViewModel,
            priorityNextEpisodePlay,
            onSeasonSelected,
            onSeekBy,
            runNavigation,
            onSeekTo,
            surfaceFreezeRequested,
            autoCastClosing,
            onRetry,
            playbackSpeed,
            aspectRatioMode,
            castState,
            subtitleFailureState,
            playerState,
            runtimeCacheState,
            castCooldownState,
            castOccupiedState,
            episodeListMatchState,
            chipSeekState,
            menuPanelVisibleState,
            bottomProgressState,
            fullscreenInputState,
        )
    }
}

// Builds the episode body: either the player alone at full size, or the overlay content
// with its CompositionLocal providers around it.
@Composable
private fun EpisodeScreenBody(
    danmakuInputController: DanmakuInputPlaybackController,
    toggleDanmakuInput: (() -> Unit) -> Unit,
    fullscreen: Boolean,
    playbackPauseController: PlaybackPauseController,
    shellViewModel: EpisodeViewModel,
    castOccupancy: CastOccupancy?,
    episodeSeasons: EpisodeSeasonsHost,
    episodeRoutePreview: EpisodeRoutePreview,
    interactionMode: State<PlayerInteractionMode>,
    fastSkipLockState: PlayerFastSkipLockState,
    dismissKeyboardKey: String,
    onFullscreenChange: (Boolean) -> Unit,
    onShowEpList: (Boolean) -> Unit,
    onLockDoubleTap: () -> Unit,
    onRetry: () -> Unit,
    episodeState: State<EpisodeState>,
    castEntryHintState: State<Boolean>,
    menuOutsideDismiss: DanmakuMenuOutsideDismiss,
    titleText: String,
    mode: ScreenMode,
    isLandscape: Boolean,
    isTablet: Boolean,
    sheetVisibleState: MutableState<Boolean>,
    dialogVisibleState: MutableState<Boolean>,
    onBack: () -> Unit,
    exchangeViewModel: ExchangeViewModel,
    exchangeEnabled: Boolean,
    contentState: EpisodeContentState,
    contentItems: List<Any?>,
    subtitleText: String,
    showVipBanner: Boolean,
    vipBannerDecisionCache: WatchAdVipBannerDecisionCache,
    commentViewModel: CommentViewModel,
    reviewViewModel: ReviewViewModel,
    commentsEnabled: Boolean,
    onCommentClick: (Any?) -> Unit,
    onCommentReply: (Any?, Any?) -> Unit,
    onReviewClick: (Any?) -> Unit,
    onReviewReply: (Any?, Any?) -> Unit,
    pipSupported: Boolean,
    inPip: Boolean,
    onEnterPip: () -> Unit,
    playbackSpeed: Float?,
    aspectRatioMode: AspectRatioMode,
    topBarState: State<*>,
    bottomBarState: State<*>,
    tabState: State<*>,
    scrollState: State<*>,
    panelState: State<*>,
    menuState: State<*>,
    toastState: State<*>,
    bannerState: State<*>,
    timerState: State<*>,
    playlistState: State<*>,
    settingsState: State<*>,
) {
    // Every holder is refreshed on each recomposition, so a tap inside the player reaches the
    // callback from the latest composition.
    val danmakuControllerHolder = rememberUpdatedState(danmakuInputController)
    val toggleDanmakuInputHolder = rememberUpdatedState(toggleDanmakuInput)
    val fullscreenHolder = rememberUpdatedState(fullscreen)
    val onFullscreenChangeHolder = rememberUpdatedState(onFullscreenChange)
    val onShowEpListHolder = rememberUpdatedState(onShowEpList)
    val onLockDoubleTapHolder = rememberUpdatedState(onLockDoubleTap)
    val onRetryHolder = rememberUpdatedState(onRetry)

    // Movable, so the player keeps its state when it moves between the full-size box and the overlay layout.
    val playerContent =
        remember {
            // Remembered without keys, so this lambda is built once and keeps the arguments from
            // the first composition. Anything that must stay current inside it has to arrive
            // through a State object, as episodeState, interactionMode and the holders above
            // do.
            movableContentOf { playerModifier: Modifier ->
                EpisodePlayerSection(
                    viewModel = shellViewModel,
                    interactionMode = interactionMode,
                    fastSkipLockState = fastSkipLockState,
                    dismissKeyboardKey = dismissKeyboardKey,
                    fullscreen = fullscreenHolder.value,
                    onFullscreenChange = { onFullscreenChangeHolder.value(it) },
                    onShowEpList = { onShowEpListHolder.value(it) },
                    onLockDoubleTap = { onLockDoubleTapHolder.value() },
                    onRetry = { onRetryHolder.value() },
                    episodeState = episodeState,
                    latestDanmakuController = danmakuControllerHolder,
                    latestToggleDanmakuInput = toggleDanmakuInputHolder,
                    modifier = playerModifier,
                )
            }
        }

    // In fullscreen only the player is drawn, centred at full size. Because it is movable content,
    // it moves here without losing playback or surface state.
    if (fullscreen) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            playerContent(Modifier.fillMaxSize())
        }
        // The early return leaves the overlay content and the providers below out of composition
        // while in fullscreen.
        return
    }

    // LocalCastingBadgeInNavBar is true whenever there is any cast occupancy.
    CompositionLocalProvider(
        LocalPlaybackPauseController provides playbackPauseController,
        LocalSleepTimerController provides shellViewModel.sleepTimer,
        LocalCastEntryHint provides castEntryHintVisible(castEntryHintState),
        LocalCastingBadgeInNavBar provides (castOccupancy != null),
        LocalEpisodeSeasons provides episodeSeasons,
        LocalEpisodeRoutePreview provides episodeRoutePreview,
    ) {
        // The overlay receives playerContent and places the same movable player instance inside
        // its own layout.
        EpisodeScreenOverlayContent(
            menuOutsideDismiss,
            titleText,
            castOccupancy,
            mode,
            shellViewModel,
            isLandscape,
            isTablet,
            sheetVisibleState,
            dialogVisibleState,
            onBack,
            exchangeViewModel,
            exchangeEnabled,
            contentState,
            contentItems,
            subtitleText,
            danmakuInputController,
            fastSkipLockState,
            dismissKeyboardKey,
            showVipBanner,
            vipBannerDecisionCache,
            commentViewModel,
            reviewViewModel,
            onRetry,
            episodeState,
            commentsEnabled,
            onShowEpList,
            onCommentClick,
            onCommentReply,
            onLockDoubleTap,
            toggleDanmakuInput,
            onReviewClick,
            onReviewReply,
            pipSupported,
            inPip,
            onEnterPip,
            playbackSpeed,
            aspectRatioMode,
            playerContent,
            topBarState,
            bottomBarState,
            tabState,
            scrollState,
            panelState,
            menuState,
            toastState,
            bannerState,
            timerState,
            playlistState,
            settingsState,
        )
    }
}

private fun danmakuControllerState(state: State<DanmakuInputPlaybackController>): DanmakuInputPlaybackController = state.value

private fun toggleDanmakuInputState(state: State<(() -> Unit) -> Unit>): (() -> Unit) -> Unit = state.value

/**
 * Because this runs inside movable content that is built once, the active player is collected here
 * instead of being passed in. Episode state is read through the State object, so changes recompose
 * this section directly.
 */
@Composable
private fun EpisodePlayerSection(
    viewModel: EpisodeViewModel,
    interactionMode: State<PlayerInteractionMode>,
    fastSkipLockState: PlayerFastSkipLockState,
    dismissKeyboardKey: String,
    fullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    onShowEpList: (Boolean) -> Unit,
    onLockDoubleTap: () -> Unit,
    onRetry: () -> Unit,
    episodeState: State<EpisodeState>,
    latestDanmakuController: State<DanmakuInputPlaybackController>,
    latestToggleDanmakuInput: State<(() -> Unit) -> Unit>,
    modifier: Modifier,
) {
    val active by viewModel.activePlayer.collectAsStateWithLifecycle()
    // The qualities available in the menu come from the current playback state. The guarded
    // selector is built from that list.
    val qualities = menuQualityOptions(episodeStateOf(episodeState).playback).map { it.quality }
    val onSelectQuality = rememberGuardedQualitySelect(qualities) { viewModel(EpisodeAction.SelectQuality(it)) }
    MovablePlayerWrapper(
        modifier,
        active,
        danmakuControllerState(latestDanmakuController),
        toggleDanmakuInputState(latestToggleDanmakuInput),
        fastSkipLockState,
        dismissKeyboardKey,
        episodeStateOf(episodeState).isDanmakuOn,
        EpisodeDanmakuBindings(
            viewModel.getDanmakuHostState(
                episodeStateOf(episodeState).selection?.episodeName.orEmpty(),
                episodeStateOf(episodeState).selection?.episodeNum ?: 0,
            ),
            episodeStateOf(episodeState).danmaku.visibleDanmakuListForUi,
            episodeStateOf(episodeState).danmaku.accountSession,
            { action -> viewModel(action) },
            episodeStateOf(episodeState).danmaku.danmakuLikeUiStates,
            episodeStateOf(episodeState).danmaku.foldCountsByIdForUi,
            episodeStateOf(episodeState).danmaku.adEpisode,
            viewModel.danmakuAdPlayout,
        ),
        episodeStateOf(episodeState).playback,
        episodeStateOf(episodeState).isPlaybackStarted,
        episodeStateOf(episodeState).isPlayRequestPending,
        episodeStateOf(episodeState).playIntentBlockedMessage,
        !episodeStateOf(episodeState).isCoverPlayButtonHidden,
        { viewModel(EpisodeAction.PlayClicked) },
        onSelectQuality,
        { speed ->
            viewModel(EpisodeAction.SetPlaybackSpeed(speed))
            viewModel.playerTips.showSpeedChanged(speed)
        },
        episodeStateOf(episodeState).danmakuReport,
        { action -> viewModel(action) },
        isFull = episodeStateOf(episodeState).screenMode.isFull,
        fullscreen = fullscreen,
        onFullscreenChange = onFullscreenChange,
        onShowEpList = { onShowEpList(true) },
        onLockDoubleTap = onLockDoubleTap,
        onRetry = onRetry,
        onOpenCast = { viewModel(EpisodeAction.Cast) },
        isWide = episodeStateOf(episodeState).screenMode.isWide,
        playerInteractionMode = interactionMode.value,
        onAction = { action -> viewModel(action) },
    )
}

/**
 * Draws the overlay stack over the episode content. The dismiss box holds the content with its
 * entry cover local, the casting-on-TV overlay, the cast recovery overlay, the optional cast
 * reconnect unlock sheet, and the exchange bottom sheet, in drawing order.
 */
@Composable
private fun episodeScreenImplLambda130_9_4(
    dismissState: DanmakuMenuOutsideDismiss,
    entryCoverUrl: String?,
    castOccupancy: CastOccupancy,
    mode: ScreenMode,
    model: EpisodeViewModel,
    isSheetVisible: Boolean,
    isSheetMaxNumber: Boolean,
    sheetVisible: MutableState<Boolean>,
    sheetText: MutableState<String>,
    onDismiss: () -> Unit,
    exchangeViewModel: ExchangeViewModel,
    reviewCommentsEnabled: Boolean,
    contentState: EpisodeContentState,
    items: List<*>,
    primaryText: String?,
    danmakuInputPlaybackController: DanmakuInputPlaybackController,
    fastSkipLock: PlayerFastSkipLockState,
    secondaryText: String?,
    isBannerEnabled: Boolean,
    watchAdVipBannerDecisionCache: WatchAdVipBannerDecisionCache,
    commentViewModel: CommentViewModel,
    reviewViewModel: ReviewViewModel,
    onContentTap: () -> Unit,
    playbackState: State<*>,
    isCompact: Boolean,
    onStateChanged: Function1<*, *>,
    onFailure: Function1<*, *>,
    onActivateParty: Function2<*, *, *>,
    onRefresh: () -> Unit,
    onObservePartyMetadata: Function1<*, *>,
    onSendPartyCommand: Function1<*, *>,
    onObserveParticipantsUpdated: Function2<*, *, *>,
    isFastSkipLockEnabled: Boolean,
    switchLaunchHintHandled: Boolean,
    onEpisodeListRetry: () -> Unit,
    aspectRatio: Float?,
    aspectRatioMode: AspectRatioMode,
    overlayContent: Function3<*, *, *, *>,
    uiState: State<*>,
    statusBarInsets: State<*>,
    pagerState: State<*>,
    loadState: State<*>,
    playerUiState: State<*>,
    danmakuUiState: State<*>,
    commentUiState: State<*>,
    reviewUiState: State<*>,
    castUiState: State<*>,
    exchangeState: State<ExchangeState>,
    castSessionSnapshot: State<CastSessionSnapshot>,
) {
    // Taps anywhere in this box that reach the modifier go to the danmaku menu dismiss source.
    Box(modifier = Modifier.fillMaxSize().danmakuMenuOutsideTapDismiss(dismissState), contentAlignment = Alignment.TopStart) {
        // The entry cover is only provided outside of full-screen mode
        CompositionLocalProvider(localEpisodeEntryCoverUrl provides if (!mode.isFull) entryCoverUrl else null) {
            episodeScreenImplLambda130_9_4_0_1(
                mode,
                reviewCommentsEnabled,
                model,
                contentState,
                items,
                primaryText,
                danmakuInputPlaybackController,
                fastSkipLock,
                secondaryText,
                isBannerEnabled,
                watchAdVipBannerDecisionCache,
                commentViewModel,
                reviewViewModel,
                onContentTap,
                playbackState,
                isCompact,
                onStateChanged,
                onFailure,
                onActivateParty,
                onRefresh,
                onObservePartyMetadata,
                onSendPartyCommand,
                onObserveParticipantsUpdated,
                isFastSkipLockEnabled,
                onDismiss,
                switchLaunchHintHandled,
                exchangeViewModel,
                onEpisodeListRetry,
                aspectRatio,
                aspectRatioMode,
                overlayContent,
                uiState,
                statusBarInsets,
                pagerState,
                loadState,
                playerUiState,
                danmakuUiState,
                commentUiState,
                reviewUiState,
                castUiState,
                exchangeState,
            )
        }
        CastingOnTvOverlay(occupancy = castOccupancy, mode = mode, onExitDetail = { episodeScreenImplLambda130_9_4_0_2_0(model) })
        // The recovery overlay state is derived from the current cast snapshot. Each of its four
        // events calls its own helper on the model.
        CastRecoveryOverlay(
            state = castRecoveryOverlayStateOf(episodeScreenImplLambda16(castSessionSnapshot)),
            onSelectRemote = { episodeScreenImplLambda130_9_4_0_3_0(model) },
            onRecoverCast = { episodeScreenImplLambda130_9_4_0_4_0(model) },
            onOpenCast = { episodeScreenImplLambda130_9_4_0_5_0(model) },
            onIgnoreForSession = { episodeScreenImplLambda130_9_4_0_6_0(model) },
        )
        // The unlock sheet exists only while the snapshot yields a reconnect notice. Watching an
        // ad is offered based on the requirement and whether a rewarded ad is available.
        castReconnectUnlockNoticeOrNull(episodeScreenImplLambda16(castSessionSnapshot))?.let { requirement ->
            CastEntitlementUnlockSheet(
                requirement = requirement,
                canUseAd = castReconnectUnlockCanWatchAd(requirement = requirement, isAdAvailable = model.isCastRewardedAdAvailable()),
                unlockTitle = model::unlockCastReconnectWithVip,
                confirmAction = model::watchCastReconnectAd,
                cancelAction = model::dismissCastReconnectUnlock,
                exitTitle = onDismiss,
            )
        }
        // The sheet's isMaxNumber is true when either input flag is true.
        val isSuccess = isSheetVisible || isSheetMaxNumber
        val episode = episodeScreenImplLambda43(sheetText)
        // Both lambdas call a helper with the sheet's visibility and text states.
        val screen = { episodeScreenImplLambda130_9_4_0_8_0(sheetVisible, sheetText) }
        val profile = { episodeScreenImplLambda130_9_4_0_9_0(sheetVisible, sheetText) }
        // Exchange input goes straight to the exchange model's dispatchAction, and dismissal is
        // always allowed.
        ExchangeBottomSheet(
            isMaxNumber = isSuccess,
            name = episode,
            onRetry = screen,
            isUserInEpisode = profile,
            confirmLabel = onDismiss,
            isMenuMaxNumber = isSheetMaxNumber,
            uiState = episodeScreenImplLambda27(exchangeState),
            onInputChanged = exchangeViewModel.dispatchAction,
            allowDismiss = true
        )
    }
}

/**
 * Picks and draws the episode layout for the current screen mode.
 */
@Composable
private fun EpisodeModeLayout(
    mode: ScreenMode,
    episodeState: State<EpisodeState>,
    commentState: State<CommentState>,
    reviewState: State<ReviewState>,
    playerState: State<MediampPlayer>,
    switchTarget: State<Int?>,
    switching: State<Boolean>,
    loginState: State<LoginState>,
    isLoadingState: State<Boolean>,
    titleState: State<String>,
    subtitleState: State<String>,
    wideFullState: State<Any?>,
    episodeKey: String,
    episodes: List<Episode>,
    playbackKey: String,
    danmakuEnabled: Boolean,
    forceDanmakuOn: Boolean,
    danmakuController: DanmakuInputPlaybackController,
    vipBannerCache: WatchAdVipBannerDecisionCache,
    showBanner: Boolean,
    contentState: EpisodeContentState,
    fastSkipLockState: PlayerFastSkipLockState,
    viewModel: EpisodeViewModel,
    commentViewModel: CommentViewModel,
    reviewViewModel: ReviewViewModel,
    exchangeViewModel: ExchangeViewModel,
    onPlayerAction: (String) -> Unit,
    onDanmakuSend: (String, Boolean) -> Unit,
    onDanmakuToggle: (Boolean) -> Unit,
    onDanmakuSent: (String, Boolean) -> Unit,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onFullscreenToggle: () -> Unit,
    onQualityChange: (String) -> Unit,
    onAddDanmaku: (String) -> Unit,
    onLayoutChange: (Int, Int, Int) -> Unit,
    onClose: () -> Unit,
    isLandscape: Boolean,
    isFullscreen: Boolean,
    widthFraction: Float?,
    aspectRatioMode: AspectRatioMode,
) {
    // NarrowNormal and WideNormal build the same danmaku bindings from episode state. NarrowFull
    // uses the vertical short drama layout. Every other mode, WideFull included, goes to
    // WideFullLayout.
    when (mode) {
        ScreenMode.NarrowNormal -> {
            val pEpisodeState = episodeState.value
            val pCommentState = commentState.value
            val pReviewState = reviewState.value
            val pPlayer = playerState.value
            val pIsDanmakuOn = episodeState.value.isDanmakuOn
            // The enabled flag shown on the danmaku tab combines the persisted value, the on flag
            // and the danmakuEnabled argument.
            val pEffectiveDanmakuEnabled = resolveTabDanmakuEnabled(
                persistedApplied = episodeState.value.danmaku.persistedApplied,
                danmakuOn = episodeState.value.isDanmakuOn,
                danmakuEnabled = danmakuEnabled
            )
            val pEpisodeName = episodeState.value.selection?.episodeName ?: ""
            val pDanmakuHostState = viewModel.getDanmakuHostState(
                episodeName = pEpisodeName,
                episodeNum = episodeState.value.selection?.episodeNum ?: 0
            )
            val pVisibleDanmaku = episodeState.value.danmaku.getVisibleDanmakuListForUi()
            val pAccountSession = episodeState.value.danmaku.accountSession
            val pLikeStates = episodeState.value.danmaku.getDanmakuLikeUiStates()
            val pFoldCounts = episodeState.value.danmaku.getFoldCountsByIdForUi()
            val pDanmakuAdEpisode = episodeState.value.danmaku.adEpisode
            val pDanmakuAdPlayout = viewModel.danmakuAdPlayout
            val pEpisodeDanmakuBindings = EpisodeDanmakuBindings(
                danmakuHostState = pDanmakuHostState,
                visibleDanmaku = pVisibleDanmaku,
                accountSession = pAccountSession,
                onAction = { action -> viewModel.onAction(action) },
                danmakuLikeUiStates = pLikeStates,
                foldCountsById = pFoldCounts,
                danmakuAdEpisode = pDanmakuAdEpisode,
                danmakuAdPlayout = pDanmakuAdPlayout
            )
            val pHasVideoStarted = episodeState.value.isPlaybackStarted
            val pIsPipSupported = episodeState.value.isPipSupported
            // A switch is pending while the selected episode number differs from the switch
            // target, as decided by isEpisodeSwitchPending.
            val pIsEpisodeSwitchPending = isEpisodeSwitchPending(
                selectedEpisodeNum = episodeState.value.selection?.episodeNum,
                switchTargetEpisodeNum = switchTarget.value
            )
            val pIsSwitching = switching.value
            // Each branch holds its own remembered membership slot, so changing modes recreates
            // it.
            val pCurrentMembership = rememberCurrentMembership(enabled = true)
            val pLoginState = loginState.value
            // The toggle sends forceDanmakuOn || !isDanmakuOn. With force true it always sends
            // true. With force false and danmaku on, it sends false. Clearing always sends false.
            // A dialog submit first adds the text, then reports it sent together with the current
            // on flag.
            NarrowNormalLayout(
                episodeState = pEpisodeState,
                contentState = contentState,
                commentState = pCommentState,
                reviewState = pReviewState,
                episodes = episodes,
                episodeKey = episodeKey,
                onAction = { action -> viewModel.onAction(action) },
                onCommentAction = { action -> commentViewModel.onAction(action) },
                onReviewAction = { action -> reviewViewModel.onAction(action) },
                player = pPlayer,
                playbackController = danmakuController,
                fastSkipLockState = fastSkipLockState,
                isDanmakuOn = pIsDanmakuOn,
                isDanmakuEnabled = pEffectiveDanmakuEnabled,
                danmakuEpisodeBindings = pEpisodeDanmakuBindings,
                onBack = onBack,
                onDanmakuToggle = {
                    onDanmakuToggle(forceDanmakuOn || !episodeState.value.isDanmakuOn)
                },
                onClearDanmaku = { onDanmakuToggle(false) },
                onRetry = { viewModel.retry() },
                onSkipCountdownClick = { viewModel.skipCountdown() },
                onSkipEndingClick = { viewModel.skipEnding() },
                onPlayerAction = onPlayerAction,
                onDanmakuSend = onDanmakuSend,
                onDanmakuSelectSwipe = onRetry,
                onVideoQualityChange = onQualityChange,
                onDanmakuDialogSubmit = { text ->
                    onAddDanmaku(text)
                    onDanmakuSent(text, episodeState.value.isDanmakuOn)
                },
                hasVideoStarted = pHasVideoStarted,
                playbackResetKey = playbackKey,
                isPipSupported = pIsPipSupported,
                isEpisodeSwitchPending = pIsEpisodeSwitchPending,
                isSwitching = pIsSwitching,
                membership = pCurrentMembership,
                showBanner = showBanner,
                loginState = pLoginState,
                vipBannerCache = vipBannerCache,
                isLandscape = isLandscape,
            )
        }

        // This branch matches NarrowNormal except that it adds onReload and onClose, replaces the
        // dialog submit with onWideDanmakuSend and passes no landscape flag.
        ScreenMode.WideNormal -> {
            val pEpisodeState = episodeState.value
            val pCommentState = commentState.value
            val pReviewState = reviewState.value
            val pPlayer = playerState.value
            val pIsDanmakuOn = episodeState.value.isDanmakuOn
            val pEffectiveDanmakuEnabled = resolveTabDanmakuEnabled(
                persistedApplied = episodeState.value.danmaku.persistedApplied,
                danmakuOn = episodeState.value.isDanmakuOn,
                danmakuEnabled = danmakuEnabled
            )
            val pEpisodeName = episodeState.value.selection?.episodeName ?: ""
            val pDanmakuHostState = viewModel.getDanmakuHostState(
                episodeName = pEpisodeName,
                episodeNum = episodeState.value.selection?.episodeNum ?: 0
            )
            val pVisibleDanmaku = episodeState.value.danmaku.getVisibleDanmakuListForUi()
            val pAccountSession = episodeState.value.danmaku.accountSession
            val pLikeStates = episodeState.value.danmaku.getDanmakuLikeUiStates()
            val pFoldCounts = episodeState.value.danmaku.getFoldCountsByIdForUi()
            val pDanmakuAdEpisode = episodeState.value.danmaku.adEpisode
            val pDanmakuAdPlayout = viewModel.danmakuAdPlayout
            val pEpisodeDanmakuBindings = EpisodeDanmakuBindings(
                danmakuHostState = pDanmakuHostState,
                visibleDanmaku = pVisibleDanmaku,
                accountSession = pAccountSession,
                onAction = { action -> viewModel.onAction(action) },
                danmakuLikeUiStates = pLikeStates,
                foldCountsById = pFoldCounts,
                danmakuAdEpisode = pDanmakuAdEpisode,
                danmakuAdPlayout = pDanmakuAdPlayout
            )
            val pHasVideoStarted = episodeState.value.isPlaybackStarted
            val pIsPipSupported = episodeState.value.isPipSupported
            val pIsEpisodeSwitchPending = isEpisodeSwitchPending(
                selectedEpisodeNum = episodeState.value.selection?.episodeNum,
                switchTargetEpisodeNum = switchTarget.value
            )
            val pIsSwitching = switching.value
            val pCurrentMembership = rememberCurrentMembership(enabled = true)
            val pLoginState = loginState.value
            WideNormalLayout(
                episodeState = pEpisodeState,
                contentState = contentState,
                commentState = pCommentState,
                reviewState = pReviewState,
                episodes = episodes,
                episodeKey = episodeKey,
                onReload = { viewModel.retry() },
                onAction = { action -> viewModel.onAction(action) },
                onCommentAction = { action -> commentViewModel.onAction(action) },
                onReviewAction = { action -> reviewViewModel.onAction(action) },
                player = pPlayer,
                playbackController = danmakuController,
                fastSkipLockState = fastSkipLockState,
                isDanmakuOn = pIsDanmakuOn,
                isDanmakuEnabled = pEffectiveDanmakuEnabled,
                danmakuEpisodeBindings = pEpisodeDanmakuBindings,
                onBack = onBack,
                onDanmakuToggle = {
                    onDanmakuToggle(forceDanmakuOn || !episodeState.value.isDanmakuOn)
                },
                onClearDanmaku = { onDanmakuToggle(false) },
                onSkipCountdownClick = { viewModel.skipCountdown() },
                onSkipEndingClick = { viewModel.skipEnding() },
                onPlayerAction = onPlayerAction,
                onDanmakuSend = onDanmakuSend,
                onClose = onClose,
                onDanmakuSelectSwipe = onRetry,
                onVideoQualityChange = onQualityChange,
                onWideDanmakuSend = { playbackPositionTag ->
                    onAddDanmaku(playbackPositionTag)
                    onDanmakuSent(playbackPositionTag, episodeState.value.isDanmakuOn)
                },
                hasVideoStarted = pHasVideoStarted,
                playbackResetKey = playbackKey,
                isPipSupported = pIsPipSupported,
                isEpisodeSwitchPending = pIsEpisodeSwitchPending,
                isSwitching = pIsSwitching,
                membership = pCurrentMembership,
                showBanner = showBanner,
                loginState = pLoginState,
                vipBannerCache = vipBannerCache,
            )
        }

        // The short drama layout takes the player pool as well as the active player. Its loading
        // flag, title and subtitle come from their own State arguments.
        ScreenMode.NarrowFull -> {
            val pPlayerPool = viewModel.playerPool
            val pPlayer = playerState.value
            val pIsEpisodeSwitchPending = isEpisodeSwitchPending(
                selectedEpisodeNum = episodeState.value.selection?.episodeNum,
                switchTargetEpisodeNum = switchTarget.value
            )
            val pIsSwitching = switching.value
            val pIsLoading = isLoadingState.value
            val pTitle = titleState.value
            val pSubtitle = subtitleState.value
            val pEpisodeState = episodeState.value
            val pCommentState = commentState.value
            val pDanmakuAdPlayout = viewModel.danmakuAdPlayout
            ShortDramaVerticalLayout(
                playerPool = pPlayerPool,
                player = pPlayer,
                isEpisodeSwitchPending = pIsEpisodeSwitchPending,
                isSwitching = pIsSwitching,
                playbackController = danmakuController,
                onVideoQualityChange = onQualityChange,
                fastSkipLockState = fastSkipLockState,
                isLoading = pIsLoading,
                playerTitle = pTitle,
                playerSubtitle = pSubtitle,
                episodeState = pEpisodeState,
                commentState = pCommentState,
                onCommentAction = { action -> commentViewModel.onAction(action) },
                danmakuAdEpisodeReference = viewModel::onDanmakuAdEpisode,
                danmakuAdPlayout = pDanmakuAdPlayout,
                onEpisodeLoadAction = { action -> viewModel.onAction(action) },
                onBack = onBack,
                onPlayerAction = onPlayerAction,
                onDanmakuSelectEpisode = {
                    onDanmakuSend(episodeKey, episodeState.value.isDanmakuOn)
                },
                onDanmakuSelectSwipe = onRetry,
                onDanmakuDialogSubmit = { playbackPositionTag ->
                    onAddDanmaku(playbackPositionTag)
                    onDanmakuSent(playbackPositionTag, episodeState.value.isDanmakuOn)
                },
                skipCountdownReference = viewModel::onSkipCountdown,
                skipEndingReference = viewModel::onSkipEnding,
            )
        }

        else -> WideFullLayout(
            isFullscreen = isFullscreen,
            state = wideFullState.value,
            dispatch = exchangeViewModel.dispatchAction,
            onToggleFullscreen = onFullscreenToggle,
            onClose = onClose,
            widthFraction = widthFraction,
            aspectRatioMode = aspectRatioMode,
            onLayoutChange = onLayoutChange,
        )
    }
}

/**
 * Each dispatch helper forwards one action to its view model unchanged, so call sites can pass a
 * plain function.
 */
private fun dispatchEpisodeAction(model: EpisodeViewModel, action: EpisodeAction) {
    model.invoke(action)
}

private fun dispatchEpisodeActionSlot1(model: EpisodeViewModel, action: EpisodeAction) {
    model.invoke(action)
}

private fun dispatchEpisodeActionSlot10(model: EpisodeViewModel, action: EpisodeAction) {
    model.invoke(action)
}

private fun dispatchWatchVipAd(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.WatchVipAdClicked)
}

private fun dispatchEpisodeActionSlot12(model: EpisodeViewModel, action: EpisodeAction) {
    model.invoke(action)
}

private fun dispatchCommentActionSlot13(model: CommentViewModel, action: CommentAction) {
    model.dispatchAction(action)
}

private fun dispatchReviewAction(model: ReviewViewModel, action: ReviewAction) {
    model.dispatchAction(action)
}

/**
 * The click is logged with the current screen mode and viewport flag before fullscreen is turned
 * off.
 */
private fun onPortraitFullscreenExit(
    function: (Boolean) -> Unit,
    viewportWide: Boolean,
    state: State<out EpisodeState>,
) {
    episodePerfLogger.i {
        "event=portrait_fs_click mode=${readEpisodeState(state).screenMode} " +
            "viewportWide=$viewportWide"
    }
    function(false)
}

private fun onPortraitFullscreenEnter(function: (Boolean) -> Unit) {
    function(true)
}

private fun dispatchPlayClicked(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.PlayClicked)
}

private fun dispatchOpenVipExchange(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.OpenVipExchange)
}

/**
 * Only a category id that toPositiveCategoryIdOrNull accepts leads anywhere. Otherwise the click
 * does nothing. The notification runs inside function, which callers pass as the guarded
 * navigation wrapper.
 */
private fun onCategoryTagClick(
    state: State<out EpisodeState>,
    function: (() -> Unit) -> Unit,
    function1: (String, String) -> Unit,
    tagName: String,
) {
    (readEpisodeState(state)).videoDetailData?.categoryId?.toPositiveCategoryIdOrNull()?.let {
            categoryId ->
        function {
            notifyCategoryTag(function1, categoryId, tagName)
        }
    }
}

private fun notifyCategoryTag(function: (String, String) -> Unit, s: String, s1: String) {
    function(s, s1)
}

private fun dispatchCommentAction(model: CommentViewModel, action: CommentAction) {
    model.dispatchAction(action)
}

private fun dispatchCommentActionSlot20(model: CommentViewModel, action: CommentAction) {
    model.dispatchAction(action)
}

private fun dispatchEpisodeActionSlot22(model: EpisodeViewModel, action: EpisodeAction) {
    model.invoke(action)
}

/**
 * A non-numeric index is ignored. For example, "2" calls function(2, activePlayerCode), with an
 * empty string when no player code is set.
 */
private fun onActivePlayerSelected(
    s: String,
    function: (Long, String) -> Unit,
    state: State<out EpisodeState>,
) {
    s.toLongOrNull()?.let { lineIndex ->
        function(lineIndex, (readEpisodeState(state)).activePlayerCode.orEmpty())
    }
}

/**
 * Same flow as onCategoryTagClick, ending in its own notify helper.
 */
private fun onCategoryTagClickSlot24(
    state: State<out EpisodeState>,
    function: (() -> Unit) -> Unit,
    function1: (String, String) -> Unit,
    tagName: String,
) {
    (readEpisodeState(state)).videoDetailData?.categoryId?.toPositiveCategoryIdOrNull()?.let {
            categoryId ->
        function {
            notifyCategoryTagSlot24(function1, categoryId, tagName)
        }
    }
}

private fun notifyCategoryTagSlot24(function: (String, String) -> Unit, s: String, s1: String) {
    function(s, s1)
}

private fun dispatchReviewActionSlot3(model: ReviewViewModel, action: ReviewAction) {
    model.dispatchAction(action)
}

private fun onPortraitFullscreenExitSlot4(
    function: (Boolean) -> Unit,
    viewportWide: Boolean,
    state: State<out EpisodeState>,
) {
    episodePerfLogger.i {
        "event=portrait_fs_click mode=${readEpisodeState(state).screenMode} " +
            "viewportWide=$viewportWide"
    }
    function(false)
}

private fun onPortraitFullscreenEnterSlot5(function: (Boolean) -> Unit) {
    function(true)
}

private fun dispatchPlayClickedSlot6(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.PlayClicked)
}

private fun dispatchWatchVipAdSlot7(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.WatchVipAdClicked)
}

private fun dispatchOpenVipExchangeSlot8(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.OpenVipExchange)
}

/**
 * Same flow again, ending in notifyCategoryTagSlot9.
 */
private fun onCategoryTagClickSlot9(
    state: State<out EpisodeState>,
    function: (() -> Unit) -> Unit,
    function1: (String, String) -> Unit,
    tagName: String,
) {
    (readEpisodeState(state)).videoDetailData?.categoryId?.toPositiveCategoryIdOrNull()?.let {
            categoryId ->
        function {
            notifyCategoryTagSlot9(function1, categoryId, tagName)
        }
    }
}

private fun notifyCategoryTagSlot9(function: (String, String) -> Unit, s: String, s1: String) {
    function(s, s1)
}

private fun returnToCastRemote(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.ReturnToCastRemote)
}

/**
 * The cast recovery helpers turn each overlay event into an episode action through
 * episodeActionForCastRecoveryEvent.
 */
private fun dispatchCastRecoveryReconnect(model: EpisodeViewModel) {
    model.invoke(
        episodeActionForCastRecoveryEvent(CastRecoveryOverlayEvent.Reconnect),
    )
}

private fun dispatchCastRecoveryDisconnect(model: EpisodeViewModel) {
    model.invoke(
        episodeActionForCastRecoveryEvent(CastRecoveryOverlayEvent.Disconnect),
    )
}

private fun dispatchCastRecoveryReselectDevice(model: EpisodeViewModel) {
    model.invoke(
        episodeActionForCastRecoveryEvent(CastRecoveryOverlayEvent.ReselectDevice),
    )
}

private fun dispatchCastRecoveryLeave(model: EpisodeViewModel) {
    model.invoke(episodeActionForCastRecoveryEvent(CastRecoveryOverlayEvent.Leave))
}

/**
 * Hides the sheet first, then clears its text.
 */
private fun clearSheetState(state: MutableState<Boolean>, state1: MutableState<String?>) {
    state.setBooleanState(false)
    state1.setStringState(null)
}

private fun clearSheetStateSlot9(state: MutableState<Boolean>, state1: MutableState<String?>) {
    state.setBooleanState(false)
    state1.setStringState(null)
}

/**
 * These readers return the current value of their State, so a lambda that calls them sees the
 * latest value.
 */
private fun readBooleanFlag(state: State<Boolean>): Boolean {
    return state.value
}

private fun readCastSession(state: State<CastSessionSnapshot>): CastSessionSnapshot {
    return state.value
}

private fun readBooleanFlagSlot18(state: State<Boolean>): Boolean {
    return state.value
}

private fun readStringValue(state: State<String>): String {
    return state.value
}

private fun readStringValueSlot20(state: State<String>): String {
    return state.value
}

private fun readBooleanFlagSlot23(state: State<Boolean>): Boolean {
    return state.value
}

private fun readCommentState(state: State<CommentState>): CommentState {
    return state.value
}

private fun readExchangeState(state: State<ExchangeState>): ExchangeState {
    return state.value
}

private fun readReviewState(state: State<ReviewState>): ReviewState {
    return state.value
}

private fun noopLongString(l: Long, s: String) {
}

/**
 * Builds a fresh instance with the no-argument constructor.
 */
private fun createCommentViewModel(extras: CreationExtras): CommentViewModel {
    return CommentViewModel()
}

private fun createExchangeViewModel(extras: CreationExtras): ExchangeViewModel {
    return ExchangeViewModel()
}

private fun createReviewViewModel(extras: CreationExtras): ReviewViewModel {
    return ReviewViewModel()
}

private fun noopStringsFlag(s: String, s1: String, z: Boolean) {
}

/**
 * Reads the model's current screen mode at call time.
 */
private fun isFullScreenMode(model: EpisodeViewModel): Boolean {
    return model.state.value.screenMode.isFull
}

/**
 * Reads the playback state, stalls included, from whichever player the State holds now.
 */
private fun playbackStateOfPlayer(state: State<out MediampPlayer>): PlaybackState {
    return readPlayer(state).playbackStateWithStall()
}

private fun pausePlayer(state: State<out MediampPlayer>) {
    readPlayer(state).pause()
}

/**
 * The danmaku input controller learns of the external pause before the pause is made persistent.
 */
private fun onPlaybackPausedByUser(
    controller: DanmakuInputPlaybackController,
    controller1: PlaybackPauseController,
) {
    controller.onPlaybackPausedExternally()
    controller1.pausePersistently()
}

/**
 * Shows a fixed message that another app is using audio and playback can't start now.
 */
private fun showAudioFocusBusyToast(toaster: FullscreenCenteredToaster) {
    toaster.show("其他应用正在使用声音，暂时无法播放")
}

/**
 * The returned result releases the controller when the effect is disposed.
 */
private fun createAudioFocusDisposable(
    controller: PlaybackAudioFocusController,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    return scope.onDispose {
        controller.release()
    }
}

private fun notifyCastingChanged(controller: PlaybackAudioFocusController, z: Boolean) {
    controller.onCastingChanged(z)
}

private fun readEpisodeKey(state: MutableState<EpisodeKey>): EpisodeKey {
    return state.value
}

private fun writeEpisodeKey(state: MutableState<EpisodeKey>, key: EpisodeKey) {
    state.value = key
}

/**
 * The new key is stored before the controller is notified, so an immediate recomposition sees the
 * keys match.
 */
private fun selectEpisode(
    key: EpisodeKey,
    controller: PlaybackAudioFocusController,
    state: MutableState<EpisodeKey>,
) {
    writeEpisodeKey(state, key)
    controller.onEpisodeChanged()
}

/**
 * The create, read and set helpers below each wrap a single MutableState of one type.
 */
private fun createFalseBooleanState(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun noopFiveArgs(s: String?, s1: String?, integer: Int?, s2: String?, s3: String?) {
}

private fun readBooleanState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun MutableState<Boolean>.setBooleanState(value: Boolean) {
    this.value = value
}

private fun createNullStringState(): MutableState<String?> {
    return mutableStateOf(null)
}

private fun readStringState(state: MutableState<String?>): String? {
    return state.value
}

private fun MutableState<String?>.setStringState(value: String?) {
    this.value = value
}

private fun createFalseBooleanStateSlot45(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readBooleanStateSlot46(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun MutableState<Boolean>.setBooleanStateSlot47(value: Boolean) {
    this.value = value
}

private fun createEmptyStringState(): MutableState<String> {
    return mutableStateOf("")
}

private fun readStringStateSlot49(state: MutableState<String>): String {
    return state.value
}

private fun doNothing() {
}

private fun MutableState<String>.setStringStateSlot50(value: String) {
    this.value = value
}

private fun createFalseBooleanStateSlot52(): MutableState<Boolean> {
    return mutableStateOf(false)
}

private fun readBooleanStateSlot53(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBooleanStateSlot54(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The coordinator keeps the open callback under the token it returns. The model receives only the
 * token in RequestOpenDanmakuInput.
 */
private fun requestDanmakuInput(
    coordinator: DanmakuInputOpenCoordinator,
    model: EpisodeViewModel,
    openInput: () -> Unit,
) {
    val token = coordinator.register(openInput)
    model.invoke(EpisodeAction.RequestOpenDanmakuInput(token))
}

/**
 * Navigation runs in the given scope. runOutsideEpisodeNavigation gets the context and window it
 * needs to leave the episode presentation first.
 */
private fun launchOutsideEpisodeNavigation(
    scope: CoroutineScope,
    context: Context,
    window: PlatformWindow,
    navigate: () -> Unit,
) {
    scope.launch {
        runOutsideEpisodeNavigation(
            context = context,
            window = window,
            navigate = navigate,
        )
    }
}

private fun invokeSessionCallback(
    function: (String, String, Boolean) -> Unit,
    sessionId: String,
    videoUrl: String,
    z: Boolean,
) {
    function(sessionId, videoUrl, z)
}

/**
 * The session callback is invoked inside function, which callers pass as the guarded wrapper.
 */
private fun notifySessionStarted(
    function: ((() -> Unit) -> Unit),
    function1: (String, String, Boolean) -> Unit,
    sessionId: String,
    videoUrl: String,
    z: Boolean,
) {
    function {
        invokeSessionCallback(function1, sessionId, videoUrl, z)
    }
}

// 资源已下架或内容准备中时只提示，否则经 [runGuarded] 切换播放源。
private fun handlePlayerCodeSelection(
    state: State<EpisodeState>,
    onSelectPlayerCode: (Long, String) -> Unit,
    toaster: FullscreenCenteredToaster,
    runGuarded: (() -> Unit) -> Unit,
    episodeId: Long,
    playerCode: String,
) {
    // Removal is checked before preparation, so a detail that is both removed and preparing shows
    // the removed message.
    when {
        episodeStateOf(state).isDetailRemoved ->
            toaster.show("资源已下架")
        episodeStateOf(state).isContentPreparing ->
            toaster.show("内容准备中")
        else -> runGuarded { onSelectPlayerCode(episodeId, playerCode) }
    }
}

private fun runGuardedAction(runGuarded: (() -> Unit) -> Unit, action: () -> Unit) {
    runGuarded(action)
}

@Suppress("UNUSED_PARAMETER")
private fun ignoreStringPair(first: String, second: String) {
}

/**
 * The feedback source is built from the state at click time, before the guard runs. The player
 * name comes from the code-to-name map and falls back to the code itself, so "x1" missing from the
 * map gives "x1". A blank episode name or player code becomes null.
 */
private fun submitFeedback(
    state: State<EpisodeState>,
    runGuarded: (() -> Unit) -> Unit,
    onSubmit: (String, String, Int?, String?, String?) -> Unit,
    tags: String,
) {
    val detail = episodeStateOf(state)
    val videoDetail = detail.videoDetailData
    val selection = detail.selection
    val selectedPlayerCode = detail.activePlayerCode
    val selectedPlayerName = selectedPlayerCode?.let { code ->
        videoDetail?.playerCodeToName?.get(code) ?: code
    }
    val feedbackSource = buildFilmDetailFeedbackSource(
        videoDetail?.title,
        selection?.episodeName,
        selection?.episodeNum,
        selectedPlayerName,
    )
    runGuarded {
        onSubmit(
            feedbackSource,
            tags,
            selection?.episodeNum,
            selection?.episodeName?.takeIf { it.isNotBlank() },
            selectedPlayerCode?.takeIf { it.isNotBlank() },
        )
    }
}

/**
 * The page lifecycle is bound to this owner, and the same owner is unbound on dispose.
 */
private fun DisposableEffectScope.bindPipPageLifecycle(
    viewModel: EpisodeViewModel,
    owner: LifecycleOwner,
): DisposableEffectResult {
    viewModel.pipPageLifecycle.bind(owner)
    return onDispose { viewModel.pipPageLifecycle.unbind(owner) }
}

// 前后台切换：同步弹幕输入、音频焦点、睡眠定时器与进度上报。
private fun handleLifecycleEvent(
    viewModel: EpisodeViewModel,
    danmakuInputController: DanmakuInputPlaybackController,
    pauseController: PlaybackPauseController,
    audioFocusController: PlaybackAudioFocusController,
    exchangeViewModel: ExchangeViewModel,
    event: Lifecycle.Event,
) {
    when (event) {
        // On start the model is marked as in the foreground before the sleep timer refreshes. When
        // refresh returns true, playback is paused persistently before the page-started notice.
        Lifecycle.Event.ON_START -> {
            viewModel.markAppForegroundNow(true)
            if (viewModel.sleepTimer.refresh()) {
                danmakuInputController.onPlaybackPausedExternally()
                pauseController.pausePersistently()
            }
            danmakuInputController.onPageStarted()
            audioFocusController.onBackgroundChanged(false)
            viewModel.invoke(EpisodeAction.ChangeAppForeground(true))
            exchangeViewModel.dispatchAction(ExchangeAction.ChangeAppForeground(true))
        }
        // On stop any immediate progress report is sent before the model is marked as in the
        // background.
        Lifecycle.Event.ON_STOP -> {
            danmakuInputController.onPageStopped()
            audioFocusController.onBackgroundChanged(true)
            val progress = viewModel.immediateProgressReportOrNull()
            if (progress != null) {
                viewModel.invoke(progress)
            }
            viewModel.markAppForegroundNow(false)
            viewModel.invoke(EpisodeAction.ChangeAppForeground(false))
            exchangeViewModel.dispatchAction(ExchangeAction.ChangeAppForeground(false))
        }
        Lifecycle.Event.ON_PAUSE -> {
            // On pause only a report that passes pagePausedProgressReportOrNull is sent.
            val progress = pagePausedProgressReportOrNull(viewModel.immediateProgressReportOrNull())
            if (progress != null) {
                viewModel.invoke(progress)
            }
        }
        else -> Unit
    }
}

private fun onImeShown(controller: DanmakuInputPlaybackController) {
    controller.onImeVisibilityChanged(true)
}

internal fun episodeStateOf(state: State<EpisodeState>): EpisodeState = state.value

private fun playbackStateOf(state: State<PlaybackState>): PlaybackState = state.value

private fun readBooleanState(state: State<Boolean>): Boolean = state.value

private fun lifecycleStateOf(state: State<Lifecycle.State>): Lifecycle.State = state.value

private fun mediaPropertiesOf(state: State<MediaProperties?>): MediaProperties? = state.value

/**
 * The danmaku input controller hears about the user toggle first. The toggle itself is tagged
 * "media_key" and sends its actions to the model.
 */
private fun onTogglePauseByUser(
    controller: DanmakuInputPlaybackController,
    playerState: State<MediampPlayer>,
    viewModel: EpisodeViewModel,
) {
    controller.onPlaybackToggledByUser()
    togglePauseByUser(playerOf(playerState), "media_key", false) { action -> viewModel.invoke(action) }
}

private fun nextEpisode(viewModel: EpisodeViewModel) {
    viewModel.invoke(EpisodeAction.NextEpisode)
}

private fun previousEpisode(viewModel: EpisodeViewModel) {
    viewModel.invoke(EpisodeAction.PreviousEpisode)
}

private fun selectSeason(viewModel: EpisodeViewModel, id: String) {
    viewModel.invoke(EpisodeAction.SelectSeason(id))
}

/**
 * Reads the position from whichever player the State holds now.
 */
private fun currentPositionMillisOf(playerState: State<MediampPlayer>): Long =
    playerOf(playerState).getCurrentPositionMillis()

private fun seekTo(viewModel: EpisodeViewModel, positionMillis: Long) {
    viewModel.invoke(EpisodeAction.SeekTo(positionMillis))
}

private fun newBooleanFlag(): MutableState<Boolean> = mutableStateOf(false)

internal fun readBooleanFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeBooleanFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun loginStateOf(state: State<LoginState>): LoginState = state.value

// 恢复快照暂扣的进度上报不发出。
private fun reportPlaybackProgress(viewModel: EpisodeViewModel, action: EpisodeAction.ReportPlaybackProgress) {
    // A report held back by the resume snapshot is dropped, not queued.
    if (!viewModel.isProgressReportHeldByResumeSnap(action)) {
        viewModel.invoke(action)
    }
}

// 页面激活；再次激活时重新应用屏幕模式。
private fun DisposableEffectScope.activateScreen(
    viewModel: EpisodeViewModel,
    pendingReapplyState: MutableState<Boolean>,
): DisposableEffectResult {
    // Trace: on the first activation the flag is false, so no reapply is sent and the flag becomes
    // true. Every later activation then sends ReapplyScreenMode. Disposal reports the screen as
    // inactive.
    viewModel.invoke(EpisodeAction.ChangeScreenActive(true))
    if (readPendingReapply(pendingReapplyState)) {
        viewModel.invoke(EpisodeAction.ReapplyScreenMode)
    }
    writePendingReapply(pendingReapplyState, true)
    return onDispose { viewModel.invoke(EpisodeAction.ChangeScreenActive(false)) }
}

private fun reapplyScreenMode(viewModel: EpisodeViewModel) {
    viewModel.invoke(EpisodeAction.ReapplyScreenMode)
}

/**
 * Decides whether fullscreen is wide from the tablet player mode, whether the context is in
 * multi-window, and the wide window flag.
 */
private fun slotLayoutSignal(
    context: Context,
    isWideWindow: Boolean,
    isTabletPlayerMode: Boolean,
): Boolean = resolveFullscreenWide(isTabletPlayerMode, context.isInMultiWindow, isWideWindow)

/**
 * 系统导航栏控制：仅在全屏且 [navigationBarVisible] 为 false 时绘制到导航栏后方并使用深色外观。
 */
@Composable
fun EpisodeSystemNavigationEffect(
    screenMode: ScreenMode,
    navigationBarVisible: Boolean,
) {
    // For example, with a full mode and no navigation bar the view is immersive. With a full mode
    // and a visible bar, or with any normal mode, it is not.
    val immersive = screenMode.isFull && !navigationBarVisible
    DrawBehindAppNavigationBarEffect(immersive)
    DarkNavigationBarAppearanceEffect(immersive)
}

// 进入页占位首帧绘制后，记录自导航起的耗时与 VM 延迟创建状态。
@Composable
private fun LogEnterPlaceholderFirstFrame(
    vmDeferred: Boolean,
    prewarmAwaitTimedOut: Boolean = false,
    prewarmClassMs: Long = -1L,
) {
    // The values are captured on first composition, so later recompositions cannot change what
    // gets logged.
    val firstVmDeferred = remember { vmDeferred }
    val firstInTransitionVm = remember { prewarmAwaitTimedOut && !vmDeferred }
    LaunchedEffect(Unit) {
        // Waiting for a frame callback makes the log measure time up to the first drawn frame, not
        // up to composition.
        withFrameMillis {}
        // -1 is logged when no navigation start mark exists.
        episodePerfLogger.i {
            "event=enter_placeholder_frame" +
                " sinceNavMs=${NavigationStartMarks.recentMark(EpisodeRouter::class)?.elapsedNow()?.inWholeMilliseconds ?: -1L}" +
                " vmDeferred=$firstVmDeferred" +
                " inTransitionVm=$firstInTransitionVm" +
                " prewarmClassMs=$prewarmClassMs"
        }
    }
}

/**
 * Tagged logger used only for the cast recovery overlay diagnostics below.
 */
private val episodeCastOverlayLogger = Logger.withTag("CastOverlay.EpisodeScreen")


/** [VM早期] navStart：优先 **CompositionLocal** 中未过期的 TimeMark，否则 `recentMark`。 */
@Composable
private fun LogEnterVmEarly() {
    val navStart = LocalEpisodeEnterNavStart.current
    LaunchedEffect(Unit) {
        episodePerfLogger.i {
            // A mark from the local is used only if it is no older than episodePerfNavStartMaxAge.
            // Otherwise the recent navigation mark is used instead.
            val mark = navStart?.takeIf { it.elapsedNow() <= episodePerfNavStartMaxAge }
                ?: NavigationStartMarks.recentMark(EpisodeRouter::class)
            "event=vm_early sinceNavMs=${perfSinceMs(mark)}"
        }
    }
}

/**
 * 宽屏全屏（[ScreenMode.WideFull]）且没有叠加层打开时，跟随生命周期状态回到 Resumed 时再调用 [onReapply]。
 */
@Composable
fun ReapplyWideFullOnResumeEffect(
    screenMode: ScreenMode,
    overlayOpen: Boolean,
    onReapply: () -> Unit,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val latestOnReapply by rememberUpdatedState(onReapply)
    // Only WideFull with no overlay hides the system bars. Any other combination ends the effect
    // at once.
    val hidesSystemBars =
        screenMode == ScreenMode.WideFull &&
            !overlayOpen
    LaunchedEffect(hidesSystemBars, lifecycle) {
        if (!hidesSystemBars) return@LaunchedEffect
        // currentStateFlow emits its current value first, so if the screen is already RESUMED, the
        // reapply runs immediately.
        lifecycle.currentStateFlow.collect { state ->
            if (state == Lifecycle.State.RESUMED) latestOnReapply()
        }
    }
}

/**
 * 向宿主报告模态层可见性；通过 **rememberUpdatedState** 取最新回调。
 */
@Composable
fun ReportEpisodeModalLayerVisibility(
    visible: Boolean,
    onVisibilityChanged: (Boolean) -> Unit,
) {
    val latestOnVisibilityChanged by rememberUpdatedState(onVisibilityChanged)
    LaunchedEffect(visible) {
        // Reports on entry and on each change of visible.
        latestOnVisibilityChanged.invoke(visible)
    }
    DisposableEffect(Unit) {
        onDispose {
            // Leaving composition always reports false, even if the layer was visible.
            latestOnVisibilityChanged.invoke(false)
        }
    }
}

/** 收集投屏状态，并在恢复框状态变化时打诊断日志。 */
@Composable
fun StateFlow<CastSessionSnapshot>.collectEpisodeCastSnapshot(): State<CastSessionSnapshot> {
    // collectAsState keeps collecting in every lifecycle state. The overlay key is recomputed on
    // each recomposition, but a log line is written only when the key changes.
    val state = collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val overlayKey = castSessionStateLogKey(castRecoveryOverlayStateOf(state.value))
    LaunchedEffect(overlayKey) {
        episodeCastOverlayLogger.i {
            "播放页恢复框: $overlayKey lifecycle=${lifecycle.currentState}"
        }
    }
    return state
}

/**
 * 详情页自动播放分模式：常驻 > 每次进入 > 关闭。
 * [alwaysOn] 常驻；[onFirstOpen] 每次进入；[alreadyStarted] 该会话已自动启过（用于「每次」只触发一次）。
 */
internal fun episodeAutoStartMode(
    alwaysOn: Boolean,
    onFirstOpen: Boolean,
    alreadyStarted: Boolean,
): EpisodeAutoStartMode =
    when {
        // Traces: (true, any, any) gives Always; (false, true, false) gives Once; (false, true,
        // true) and (false, false, any) give Off.
        alwaysOn -> EpisodeAutoStartMode.Always
        onFirstOpen && !alreadyStarted -> EpisodeAutoStartMode.Once
        else -> EpisodeAutoStartMode.Off
    }

/**
 * 触发时刻的自动播放模式：[enabled]、[autoStart] 与 [visible] 同时成立时按常驻处理，
 * 否则按 [onFirstOpen] / [alreadyStarted] 判定。
 */
internal fun episodeAutoStartModeAtFire(
    enabled: Boolean,
    autoStart: Boolean,
    onFirstOpen: Boolean,
    alreadyStarted: Boolean,
    visible: Boolean,
): EpisodeAutoStartMode =
    episodeAutoStartMode(
        alwaysOn = enabled && autoStart && visible,
        onFirstOpen = onFirstOpen,
        alreadyStarted = alreadyStarted,
    )

/**
 * 详情页系统 Back：
 * - 交换弹窗打开且 [exchangeDismissible] 时此处不处理；只打开时调用 [onDismissExchange]；
 * - 弹幕举报打开且 [danmakuReportDismissible] 时此处不处理；只打开时调用 [onDismissDanmakuReport]；
 * - 否则 [onPressBack] 离开详情。
 */
internal fun handleEpisodeBack(
    exchangeOpen: Boolean,
    onDismissExchange: () -> Unit,
    onPressBack: () -> Unit,
    exchangeDismissible: Boolean,
    danmakuReportOpen: Boolean,
    danmakuReportDismissible: Boolean,
    onDismissDanmakuReport: () -> Unit,
) {
    // Traces: exchange open with the flag true means back does nothing, and with the flag false it
    // dismisses the exchange. The report is checked the same way only when no exchange is open.
    // Only with both closed does back leave.
    if (exchangeOpen && exchangeDismissible) return
    if (exchangeOpen) {
        onDismissExchange()
        return
    }
    if (danmakuReportOpen && danmakuReportDismissible) return
    if (danmakuReportOpen) {
        onDismissDanmakuReport()
        return
    }
    onPressBack()
}

/**
 * 只有当详情来源已落定（出现 [DetailOrigin]）且不是 [DetailOrigin.LocalFirst] 时，才允许自动播放。
 */
internal fun isEpisodeAutoPlaySettled(origin: DetailOrigin?): Boolean =
    origin != null && origin != DetailOrigin.LocalFirst

/**
 * 从横屏全屏 [ScreenMode.WideFull] 切到 [ScreenMode.NarrowNormal] 时返回 true，其它情况返回 false。
 */
internal fun isLandscapeFullscreenExit(
    mode: ScreenMode?,
    current: ScreenMode,
): Boolean =
    mode == ScreenMode.WideFull && current == ScreenMode.NarrowNormal

/**
 * 解析 "宽:高" 形式的宽高比字符串为 width/height。非法/缺省返回 null。
 */
internal fun parseMediaAspectRatio(s: String?): Float? {
    // Traces: "16:9" gives about 1.78, and " 4 : 3 " gives about 1.33 after trimming. null, "abc",
    // "16:9:1", "0:9" and "4:-3" each give null.
    val parts = s?.split(':') ?: return null
    if (parts.size != 2) return null
    val w = parts[0].trim().toFloatOrNull() ?: return null
    val h = parts[1].trim().toFloatOrNull() ?: return null
    if (w <= 0f || h <= 0f) return null
    return w / h
}
