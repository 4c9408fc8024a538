/*
 * Builds an episode detail page. The entry resolves arguments, cached first-frame data and timing
 * flags, and a placeholder shows until the episode view model leaves its first detail load. The
 * implementation then joins that model with the comment, review and exchange view models, audio
 * focus, lifecycle, fullscreen and auto-start, and passes values or State objects down to the
 * content, body and per-mode layouts. User intent flows back up as action dispatches. Two
 * top-level vars cache placeholder decisions for the whole process, and saved state carries the
 * selection, the sheet flags and the reapply flag across recreation.
 */
package com.yy.myuko.shared.presentation.screen.episode

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.russhwolf.settings.Settings
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.system.LocalContext
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.navigation.NavigationStartMarks
import com.yy.myuko.shared.data.danmaku.local.DanmakuEnabledMirror
import com.yy.myuko.shared.data.prefetch.StartPlayYield
import com.yy.myuko.shared.data.video.local.DetailFirstFrame
import com.yy.myuko.shared.data.video.local.DetailFirstFrameSnapshots
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.usecase.ObserveLoginStateUseCase
import com.yy.myuko.shared.domain.danmaku.usecase.GetDanmakuConfigUseCase
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import com.yy.myuko.shared.presentation.ad.rememberTaskRewardSlotVerdict
import com.yy.myuko.shared.presentation.membership.component.rememberCurrentMembership
import com.yy.myuko.shared.presentation.navigation.EpisodeRouter
import com.yy.myuko.shared.presentation.navigation.episodePerfLogger
import com.yy.myuko.shared.presentation.screen.episode.component.rememberInstalledAppIcon
import com.yy.myuko.shared.presentation.screen.episode.layout.WatchAdVipBannerSlot
import com.yy.myuko.shared.presentation.screen.episode.layout.watchAdVipBannerSlot
import com.yy.myuko.shared.presentation.screen.episode.layout.watchAdVipRewardAvailable
import com.yy.myuko.shared.presentation.screen.episode.mapper.toUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoDetailUiModel
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeTabCountMemory
import com.yy.myuko.shared.presentation.screen.episode.widget.LocalRecommendationsCardsCarried
import com.yy.myuko.shared.presentation.screen.episode.widget.LocalRecommendationsSkeletonCarried
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import org.koin.mp.KoinPlatform
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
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
import co.touchlab.kermit.Logger
import com.yy.myuko.core.system.window.PlatformWindow
import com.yy.myuko.core.ui.foundation.effect.DarkStatusBarAppearance
import com.yy.myuko.core.ui.foundation.effect.KeepScreenOnEffect
import com.yy.myuko.core.ui.foundation.effect.OnLifecycleEvent
import com.yy.myuko.core.ui.foundation.layout.LocalPlatformWindow
import com.yy.myuko.core.ui.foundation.layout.currentAppWindowAdaptiveInfo
import com.yy.myuko.core.ui.foundation.layout.isInMultiWindow
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.feature.cast.ssdp.discoverDevices
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuOutsideDismiss
import com.yy.myuko.feature.danmaku.interaction.LocalDanmakuMenuOutsideDismiss
import com.yy.myuko.feature.danmaku.interaction.danmakuMenuOutsideTapDismiss
import com.yy.myuko.feature.videoplayer.data.isPlayingOrStalled
import com.yy.myuko.feature.videoplayer.data.playbackStateWithStall
import com.yy.myuko.feature.videoplayer.data.playbackStateWithStallFlow
import com.yy.myuko.feature.videoplayer.data.playingOrStalledFlow
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.shared.domain.cast.CastSessionSnapshot
import com.yy.myuko.shared.domain.cast.CastSessionState
import com.yy.myuko.shared.domain.cast.castSessionStateLogKey
import com.yy.myuko.shared.domain.category.model.toPositiveCategoryIdOrNull
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.presentation.app.DrawBehindAppNavigationBarEffect
import com.yy.myuko.shared.presentation.component.exchange.ExchangeAction
import com.yy.myuko.shared.presentation.component.exchange.ExchangeBottomSheet
import com.yy.myuko.shared.presentation.component.exchange.ExchangeEffect
import com.yy.myuko.shared.presentation.component.exchange.ExchangeState
import com.yy.myuko.shared.presentation.component.exchange.ExchangeViewModel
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
import com.yy.myuko.shared.presentation.screen.episode.component.rememberNavigateToLogin
import com.yy.myuko.shared.presentation.screen.episode.component.rememberPlaybackPauseController
import com.yy.myuko.shared.presentation.screen.episode.component.showSpeedChanged
import com.yy.myuko.shared.presentation.screen.episode.danmaku.DanmakuInputOpenCoordinator
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuBindings
import com.yy.myuko.shared.presentation.screen.episode.layout.NarrowNormalLayout
import com.yy.myuko.shared.presentation.screen.episode.layout.WideFullLayout
import com.yy.myuko.shared.presentation.screen.episode.diagnostic.toPlaybackDiagnosticSessionKey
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
import com.yy.myuko.shared.presentation.screen.episode.season.getSeasonTabs
import com.yy.myuko.shared.presentation.screen.episode.season.seasonTabs
import com.yy.myuko.shared.presentation.screen.episode.sleeptimer.LocalSleepTimerController
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.danmakuLikeUiStates
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.foldCountsByIdForUi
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
import kotlinx.coroutines.launch
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState as MediaPlaybackState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeFeedbackSourceKt.buildFilmDetailFeedbackSource
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import com.yy.myuko.shared.domain.playback.model.Episode
import androidx.compose.ui.ExperimentalComposeUiApi
import org.openani.mediamp.features.AspectRatioMode
import org.openani.mediamp.features.VideoAspectRatio
import org.openani.mediamp.metadata.MediaProperties

/**
 * Logger for the auto-start path. Here it only records when the screen is keyed to a video and
 * when that keyed effect is disposed, so each pair of lines brackets one videoId's time in
 * composition.
 */
internal val episodeAutoStartLogger = logger("EpisodeAutoStart")

/** Read by the episode entry class preload (EpisodeEntryClassPreload_jvmKt) when it loads this file's class. */
const val noVersion: Int = 0

/**
 * Entry for the episode route. Before any view model exists it resolves the saved selection, the
 * entry arguments, the cached first frame, the remembered episode row, cached recommendations, the
 * danmaku flag and the enter-frame count. It passes them to EpisodeShell under a navigation-start
 * mark. Values built with remember(videoId) are recomputed only when the route's video changes, so
 * new initial* arguments for the same video are not picked up.
 */
@Composable
fun EpisodeScreen(
    videoId: String,
    initialEpisode: Int? = null,
    initialSource: String? = null,
    initialTitle: String? = null,
    initialTimestamp: Long? = null,
    initialPoster: String? = null,
    initialBangumiName: String? = null,
    initialReleaseDate: String? = null,
    initialVideoKind: String? = null,
    initialVideoTypeLabel: String? = null,
    initialRemembered: String? = null,
    startsPlaybackOnEnter: Boolean = false,
    onBack: () -> Unit = {},
    onNavigateToVideo: (String) -> Unit = {},
    onDownload: (Long, String) -> Unit = { _, _ -> },
    onNavigateToTaskCenter: () -> Unit = {},
    onNavigateToFeedback: (String, String, Int?, String, String) -> Unit = { _, _, _, _, _ -> },
    onNavigateToCast: (String, String, Boolean) -> Unit = { _, _, _ -> },
    onTagRoute: (String, String) -> Unit = { _, _ -> },
) {
    // Nullable probe. Null means no card transition, which later makes bannerReservedOnEnter false
    // and showFrames false.
    val cardEntering = rememberEpisodeCardEntering(initialBangumiName)
    // Saved per videoId with episodeRestorePickSaver. EpisodeShell writes the selection the view
    // model plays into it, so a recreated page gets the last pick back; on a first visit it starts
    // as null.
    val selectedEpisodeState =
        rememberSaveable(
            videoId,
            stateSaver = episodeRestorePickSaver,
        ) { mutableStateOf<EpisodeSelection?>(null) }
    // Computed once per videoId. The saved selection is passed in together with the initial
    // arguments, so after recreation the entry args can come from the restored pick and not only
    // from the route.
    val entryArgs = remember(videoId) {
        resolveEpisodeEntryArgs(initialEpisode, initialSource, initialTitle, initialTimestamp, initialPoster, selectedEpisodeState.value, startsPlaybackOnEnter)
    }
    // Taken once for this call site. The warmth flag stays false until the first EpisodeViewModel
    // has been constructed in the process (set in rememberEpisodeViewModelAndDispatchLoad), so
    // only entries before that see a cold start here and in the defer decision below.
    val episodeEnterSplit = remember { shouldSplitEpisodeEnterFrames(!EpisodeViewModelWarmth.constructed, cardEntering) }

    // Read once. The placeholder logs its class preload cost, and logs -1 when no cost is known.
    val prewarmCost = remember { EpisodeEntryPrewarmCosts.latest }
    val deferVmHeavy = remember { shouldDeferEpisodeVmCreation(!EpisodeViewModelWarmth.constructed, cardEntering, prewarmCost) }
    // Creation of the view model is handed to the content so it can be deferred.
    val vmFactory: @Composable () -> EpisodeViewModel = {
        koinViewModel<EpisodeViewModel> {
            // Koin parameters in order: the video id, the entry's episode id as Int, null, the
            // entry source, null. A non-numeric id such as "ep3" gives null in the second slot.
            parametersOf(
                videoId,
                entryArgs.episodeId.toIntOrNull(),
                null,
                entryArgs.source,
                null,
            )
        }
    }
    // Looked up once. runCatching turns a Koin that has not started into null, and getOrNull gives
    // null when no StartPlayYield is bound, so every later use handles null.
    val launchPrefetch = remember {
        runCatching { KoinPlatform.getKoin().getOrNull<StartPlayYield>() }.getOrNull()
    }
    // showFrames is fixed at the first composition from the card probe. It is false when there is
    // no probe or the probe answers false.
    val enterFrames = rememberEnterFramesPassed(showFrames = remember { cardEntering?.invoke() == true })
    // The placeholder's recommendations hydrate and the live danmaku subscription both wait for
    // two enter frames. For example, 1 frame gives false and 2 frames give true.
    val enterFramesSettled = enterFrames >= 2
    // Until the frames settle this returns only the seeded value. After that it follows the live
    // danmaku config and writes it back.
    val danmakuMirror = rememberEnterPlaceholderDanmakuEnabled(enterFramesSettled)
    // One mark object per screen. The placeholder sets it to true when it composes, and the
    // now-playing content reads it to tell the recommendations section what the placeholder
    // already showed.
    val shownMark = remember { EnterPlaceholderShownMark() }
    // Peeked once per videoId. It is null when the snapshot store cannot be resolved from Koin or
    // holds nothing for this video.
    val frame = remember(videoId) {
        DetailFirstFrameSnapshots.fromKoinOrNull()?.peekFirstFrame(videoId)
    }
    val recSnap = frame?.page?.episodes
    // Only track landings while the cached first frame still lacks its episode list.
    val landedVersion = if (recSnap == null) EnterFirstFrameLanded.version(videoId) else 0
    // A landed version of 0 keeps the frame as first peeked. Any other version peeks again, and
    // keeps the old frame when the new peek is null.
    val bridgePinned = remember(videoId, landedVersion) {
        if (landedVersion == 0) frame
        else DetailFirstFrameSnapshots.fromKoinOrNull()?.peekFirstFrame(videoId) ?: frame
    }
    // Read on every composition, not remembered. The row below is rebuilt only when this value
    // stops being equal to the last one, because remember compares its keys with equals.
    val remembered = EpisodeSelectionMemoryHints.peekMemory(videoId)
    // Keyed on videoId, so when the route switches video the dispose line for the old id is logged
    // before the key line for the new id.
    DisposableEffect(videoId) {
        episodeAutoStartLogger.i { "EpisodeScreen key $videoId" }
        onDispose { episodeAutoStartLogger.i { "EpisodeScreen dispose $videoId" } }
    }
    // Recomputed only when the pinned frame or the remembered hints change. The initial title,
    // source and episode are used as inputs beside them.
    val enterEpisodeRowResult = remember(bridgePinned, remembered) {
        enterEpisodeRow(bridgePinned, initialTitle, initialSource, initialEpisode, remembered.noRemembered, remembered.history)
    }
    // Null when there is no pinned frame, page or detail. A non-null value marks the placeholder
    // as prefilled, which shows the play button and no loading spinner.
    val bridgeDetailUi = remember(bridgePinned) {
        bridgePinned?.page?.detail?.toUiModel()
    }
    // Only a non-empty cached list is kept, and an empty one becomes null. Downstream, null means
    // no recommendations: the skeleton-carried local can then be set, and the cards-carried local
    // cannot.
    val enterRecommendedFilms = remember(videoId) {
        DetailRecommendationsMemo.fromKoinOrNull()?.let { memo ->
            memo.peekFirstFrame(memo.currentOwner(), videoId)
                ?.films
                ?.takeIf { it.isNotEmpty() }
        }
    }
    // The mark is provided to everything below, so the view-model-created and load-dispatch logs
    // measure from this navigation start.
    val navEnterTimeMark = rememberEpisodeEnterNavStart()
    CompositionLocalProvider(LocalEpisodeEnterNavStart provides navEnterTimeMark) {
        EpisodeShell(
            videoId = videoId,
            enterFrames = enterFrames,
            cardEntering = cardEntering,
            deferVmCreation = deferVmHeavy,
            viewModelFactory = vmFactory,
            prefetchYield = launchPrefetch,
            splitActive = episodeEnterSplit,
            prewarmCost = prewarmCost,
            shownMark = shownMark,
            bridgeDetailUi = bridgeDetailUi,
            initialVideoKind = initialVideoKind,
            initialVideoTypeLabel = initialVideoTypeLabel,
            runRecommendedHydrate = enterFramesSettled,
            bridgeRecommendedFilms = enterRecommendedFilms,
            firstFrame = bridgePinned,
            enterEpisodeRow = enterEpisodeRowResult,
            enterPlaceholderDanmakuEnabled = danmakuMirror,
            initialReleaseDate = initialReleaseDate,
            onBack = onBack,
            selectedEpisodeState = selectedEpisodeState,
            entryArgs = entryArgs,
            initialBangumiName = initialBangumiName,
            initialRemembered = initialRemembered,
            onNavigateToVideo = onNavigateToVideo,
            onDownload = onDownload,
            onNavigateToCast = onNavigateToCast,
            onNavigateToFeedback = onNavigateToFeedback,
            onNavigateToTaskCenter = onNavigateToTaskCenter,
            onTagRoute = onTagRoute,
        )
    }
}

/**
 * The page's shell: the enter placeholder while the card transition runs and the view model is
 * not ready, then the episode screen. The callbacks pass through in the order the episode screen
 * takes them. The selection the view model plays is kept in [selectedEpisodeState], which saved
 * state restores.
 */
@Composable
private fun EpisodeShell(
    videoId: String,
    enterFrames: Int,
    cardEntering: (() -> Boolean)?,
    deferVmCreation: Boolean,
    viewModelFactory: @Composable () -> EpisodeViewModel,
    prefetchYield: StartPlayYield?,
    splitActive: Boolean,
    prewarmCost: EpisodeEntryPrewarmCost?,
    shownMark: EnterPlaceholderShownMark,
    bridgeDetailUi: VideoDetailUiModel?,
    initialVideoKind: String?,
    initialVideoTypeLabel: String?,
    runRecommendedHydrate: Boolean,
    bridgeRecommendedFilms: List<FilmUiModel>?,
    firstFrame: DetailFirstFrame?,
    enterEpisodeRow: EnterEpisodeRow?,
    enterPlaceholderDanmakuEnabled: Boolean,
    initialReleaseDate: String?,
    onBack: () -> Unit,
    selectedEpisodeState: MutableState<EpisodeSelection?>,
    entryArgs: EpisodeEntryArgs,
    initialBangumiName: String?,
    initialRemembered: String?,
    onNavigateToVideo: (String) -> Unit,
    onDownload: (Long, String) -> Unit,
    onNavigateToCast: (String, String, Boolean) -> Unit,
    onNavigateToFeedback: (String, String, Int?, String, String) -> Unit,
    onNavigateToTaskCenter: () -> Unit,
    onTagRoute: (String, String) -> Unit,
) {
    // Holds the model once the now-playing content has published it. It is reset to null when
    // videoId changes, which also restarts the selection collector below.
    val vmState = remember(videoId) { mutableStateOf<EpisodeViewModel?>(null) }
    // The selection the view model plays goes to saved state, so a recreated page reopens on it.
    val vm = vmState.value
    // Runs only while a model is known. Null selections are skipped, so a selection cleared for a
    // moment does not erase the saved pick. distinctUntilChanged writes each new selection once.
    LaunchedEffect(vm) {
        vm?.state
            ?.map { it.selection }
            ?.distinctUntilChanged()
            ?.collect { selection -> if (selection != null) selectedEpisodeState.value = selection }
    }
    // The placeholder title falls back from the cached detail title to the entry title, then to
    // the bangumi name, then to an empty string. For example, with no cached detail, a null entry
    // title and the name "X", the title is "X". A blank cached cover URL gives way to the entry's
    // cover.
    EpisodeEnterBlock(
        enterCount = enterFrames,
        isEntering = cardEntering,
        deferEnter = deferVmCreation,
        // Koin creates the page's view model in the entry's store; the route's load then goes to
        // that same instance (both take the store's default key).
        createViewModel = {
            viewModelFactory()
            episodeViewModelFor(videoId, entryArgs)
        },
        playYield = prefetchYield,
        episodeId = videoId,
        prewarmedInstant = splitActive,
        prewarmCost = prewarmCost,
        shownPageOnPlaceholder = shownMark,
        instantDetail = bridgeDetailUi,
        placeholderTitle = bridgeDetailUi?.title ?: entryArgs.title ?: initialBangumiName.orEmpty(),
        placeholderScore = bridgeDetailUi?.formattedScore.orEmpty(),
        bannerReservedOnEnter = cardEntering != null,
        recommendations = bridgeRecommendedFilms,
        firstFrame = firstFrame,
        activeEpisodeRow = enterEpisodeRow,
        instantPrefilled = bridgeDetailUi != null,
        coverUrl = bridgeDetailUi?.coverUrl?.takeIf { it.isNotBlank() } ?: entryArgs.coverUrl,
        onBack = onBack,
        vmState = vmState,
        entryArgs = entryArgs,
        videoId = videoId,
        episodesText = enterSelectorStatusText(bridgeDetailUi, enterEpisodeRow),
        onNavigateToVideo = onNavigateToVideo,
        onDownload = onDownload,
        onNavigateToCast = onNavigateToCast,
        onNavigateToFeedback = { id, title, episodeNum, episodeName, coverUrl ->
            onNavigateToFeedback(id.orEmpty(), title.orEmpty(), episodeNum, episodeName.orEmpty(), coverUrl.orEmpty())
        },
        onNavigateToTaskCenter = onNavigateToTaskCenter,
        onTagRoute = onTagRoute,
    )
}

@Composable
private fun episodeViewModelFor(
    episodeId: String,
    args: EpisodeEntryArgs,
): EpisodeViewModel = rememberEpisodeViewModelAndDispatchLoad(
    episodeId,
    args.episodeNum,
    args.episodeName,
    args.playerCode,
    args.playPositionMs,
    args.quality,
    args.autoPlay,
)

// Enter host: shows the placeholder until the view model has left its first detail load,
// then hands over to the real episode screen.
@Composable
private fun EpisodeEnterBlock(
    enterCount: Int,
    isEntering: (() -> Boolean)?,
    deferEnter: Boolean,
    createViewModel: @Composable () -> EpisodeViewModel,
    playYield: StartPlayYield?,
    episodeId: String,
    prewarmedInstant: Boolean,
    prewarmCost: EpisodeEntryPrewarmCost?,
    shownPageOnPlaceholder: EnterPlaceholderShownMark,
    instantDetail: VideoDetailUiModel?,
    placeholderTitle: String,
    placeholderScore: String,
    bannerReservedOnEnter: Boolean,
    recommendations: List<FilmUiModel>?,
    firstFrame: DetailFirstFrame?,
    activeEpisodeRow: EnterEpisodeRow?,
    instantPrefilled: Boolean,
    coverUrl: String?,
    onBack: () -> Unit,
    vmState: MutableState<EpisodeViewModel?>,
    entryArgs: EpisodeEntryArgs,
    videoId: String?,
    episodesText: String?,
    onNavigateToVideo: (String) -> Unit,
    onDownload: (Long, String) -> Unit,
    onNavigateToCast: (String, String, Boolean) -> Unit,
    onNavigateToFeedback: (String?, String?, Int?, String?, String?) -> Unit,
    onNavigateToTaskCenter: () -> Unit,
    onTagRoute: (String, String) -> Unit,
) {
    // True once at least one enter frame has passed. For example, enterCount 0 gives false and 1
    // gives true.
    val hasEnteredBefore = enterCount >= 1
    // Ends the start-play yield when the enter placeholder is left.
    val onLeaveEnterPlace = remember(playYield, episodeId) {
        { endPlayYieldLeave(playYield, episodeId) }
    }
    // Built once. It reads the model's current state on each call, so the host can keep asking:
    // the placeholder is done as soon as isDetailFirstLoading is false.
    val isPlaceholderDone = remember { { vm: EpisodeViewModel -> isNotDetailFirstLoading(vm) } }
    // The arguments are positional, so their order must match EpisodeEnterHost's parameters: the
    // probe, the defer flag, the factory, the entered flag, the placeholder content, the leave
    // callback, the done check, the prewarm flag, then the now-playing content.
    EpisodeEnterHost(
        isEntering,
        deferEnter,
        createViewModel,
        hasEnteredBefore,
        { vm: EpisodeViewModel? ->
            EpisodePlaceholderContent(
                deferEnter = deferEnter,
                prewarmedInstant = prewarmedInstant,
                prewarmCost = prewarmCost,
                shownPageOnPlaceholder = shownPageOnPlaceholder,
                instantDetail = instantDetail,
                placeholderTitle = placeholderTitle,
                placeholderScore = placeholderScore,
                bannerReservedOnEnter = bannerReservedOnEnter,
                recommendations = recommendations,
                episodeId = episodeId,
                firstFrame = firstFrame,
                activeEpisodeRow = activeEpisodeRow,
                instantPrefilled = instantPrefilled,
                coverUrl = coverUrl,
                onBack = onBack,
                vm = vm,
            )
        },
        onLeaveEnterPlace,
        isPlaceholderDone,
        prewarmedInstant,
        { vm: EpisodeViewModel ->
            EpisodeNowPlayingContent(
                vmState = vmState,
                shownPageOnPlaceholder = shownPageOnPlaceholder,
                recommendations = recommendations,
                entryArgs = entryArgs,
                episodeId = episodeId,
                videoId = videoId,
                coverUrl = coverUrl,
                title = placeholderTitle,
                score = placeholderScore,
                episodesText = episodesText,
                onBack = onBack,
                onNavigateToVideo = onNavigateToVideo,
                onDownload = onDownload,
                onNavigateToCast = onNavigateToCast,
                onNavigateToFeedback = onNavigateToFeedback,
                onNavigateToTaskCenter = onNavigateToTaskCenter,
                onTagRoute = onTagRoute,
                vm = vm,
            )
        },
    )
}

/**
 * Draws the enter placeholder from cached data only. It logs its first frame, sets the shared
 * shown mark, and chooses the title, the score, the banner space, and loading or a play button
 * from what the first frame and the cached detail provide. vm may be null while creation is
 * deferred.
 */
@Composable
private fun EpisodePlaceholderContent(
    deferEnter: Boolean,
    prewarmedInstant: Boolean,
    prewarmCost: EpisodeEntryPrewarmCost?,
    shownPageOnPlaceholder: EnterPlaceholderShownMark,
    instantDetail: VideoDetailUiModel?,
    placeholderTitle: String,
    placeholderScore: String,
    bannerReservedOnEnter: Boolean,
    recommendations: List<FilmUiModel>?,
    episodeId: String,
    firstFrame: DetailFirstFrame?,
    activeEpisodeRow: EnterEpisodeRow?,
    instantPrefilled: Boolean,
    coverUrl: String?,
    onBack: () -> Unit,
    vm: EpisodeViewModel?,
) {
    // Logs once, after the first frame is drawn. A missing prewarm cost is logged as -1.
    LogEnterPlaceholderFirstFrame(
        deferEnter,
        prewarmedInstant,
        prewarmCost?.classPreloadCostMs ?: -1L,
    )
    // Logged only when creation was deferred and a model already exists at this composition.
    if (deferEnter && vm != null) {
        LogEnterVmEarly()
    }
    // Written during composition and never reset here. Once the placeholder has composed, the mark
    // stays true for the rest of the screen's life.
    shownPageOnPlaceholder.value = true
    // A blank instant title falls back to the placeholder title.
    val title = instantDetail?.title?.takeIf { it.isNotBlank() } ?: placeholderTitle
    // Unlike the title, an instant score that is blank but not null is kept as it is.
    val score = instantDetail?.formattedScore ?: placeholderScore
    EpisodeEnterPlaceholder(
        title = title,
        subtitle = score,
        showBannerReserve = rememberEnterPlaceholderBannerReservedStaged(
            if (deferEnter) null else vm,
            bannerReservedOnEnter,
        ),
        appIconImage = rememberInstalledAppIcon(LocalContext.current),
        showActionRow = firstFrame?.page != null,
        entryInfo = activeEpisodeRow,
        cover = coverUrl,
        // A prefilled detail shows the play button; otherwise the player area shows loading.
        showLoading = !instantPrefilled,
        ambientContainers = recommendations,
        showPlayButton = instantPrefilled,
        onPlayerBackClick = onBack,
    )
}

/**
 * Does nothing when no StartPlayYield is bound. Otherwise it ends the yield for this episode with
 * the reason "leave".
 */
private fun endPlayYieldLeave(playYield: StartPlayYield?, episodeId: String) {
    playYield?.end(episodeId, "leave")
}

/**
 * Reads the current value of the model's state flow at call time, not a value captured earlier.
 */
private fun isNotDetailFirstLoading(vm: EpisodeViewModel): Boolean = !vm.state.value.isDetailFirstLoading

/**
 * Hosts the real screen once a model exists. It records now-playing, publishes the model to the
 * shell's vmState so the selection starts being saved, and tells the recommendations section what
 * the placeholder showed.
 */
@Composable
private fun EpisodeNowPlayingContent(
    vmState: MutableState<EpisodeViewModel?>,
    shownPageOnPlaceholder: EnterPlaceholderShownMark,
    recommendations: List<*>?,
    entryArgs: EpisodeEntryArgs,
    episodeId: String,
    videoId: String?,
    coverUrl: String?,
    title: String,
    score: String,
    episodesText: String?,
    onBack: () -> Unit,
    onNavigateToVideo: (String) -> Unit,
    onDownload: (Long, String) -> Unit,
    onNavigateToCast: (String, String, Boolean) -> Unit,
    onNavigateToFeedback: (String?, String?, Int?, String?, String?) -> Unit,
    onNavigateToTaskCenter: () -> Unit,
    onTagRoute: (String, String) -> Unit,
    vm: EpisodeViewModel,
) {
    // Runs for each model this content receives.
    RecordEpisodeNowPlayingEffect(vm)
    // Set in an effect, not during composition, so the shell's selection collector starts only
    // after this composition commits. It runs again only when a different model arrives.
    LaunchedEffect(vm) {
        vmState.value = vm
    }

    // Tells the recommendations section whether the placeholder already showed its skeleton or cards.
    CompositionLocalProvider(
        LocalRecommendationsSkeletonCarried provides (shownPageOnPlaceholder.value && recommendations == null),
        LocalRecommendationsCardsCarried provides (shownPageOnPlaceholder.value && recommendations != null)
    ) {
        // The two locals above work like this: placeholder shown with no cached recommendations
        // gives skeleton true and cards false; shown with a list gives the reverse; never shown
        // gives both false.
        EpisodeScreenWithArgs(
            entryArgs = entryArgs,
            episodeId = episodeId,
            videoId = videoId,
            coverUrl = coverUrl,
            title = title,
            score = score,
            episodesText = episodesText,
            onBack = onBack,
            onNavigateToVideo = onNavigateToVideo,
            onDownload = onDownload,
            onNavigateToCast = onNavigateToCast,
            onNavigateToFeedback = onNavigateToFeedback,
            onNavigateToTaskCenter = onNavigateToTaskCenter,
            onTagRoute = onTagRoute,
            vm = vm,
        )
    }
}

/**
 * Unpacks the entry args by position: episode number, name, player code, position and quality
 * follow the id, then the route's video id, cover, title, score and episodes text. Reordering
 * EpisodeScreenImpl's parameters would quietly shift these values.
 */
@Composable
private fun EpisodeScreenWithArgs(
    entryArgs: EpisodeEntryArgs,
    episodeId: String,
    videoId: String?,
    coverUrl: String?,
    title: String,
    score: String,
    episodesText: String?,
    onBack: () -> Unit,
    onNavigateToVideo: (String) -> Unit,
    onDownload: (Long, String) -> Unit,
    onNavigateToCast: (String, String, Boolean) -> Unit,
    onNavigateToFeedback: (String?, String?, Int?, String?, String?) -> Unit,
    onNavigateToTaskCenter: () -> Unit,
    onTagRoute: (String, String) -> Unit,
    vm: EpisodeViewModel,
) {
    EpisodeScreenImpl(
        episodeId,
        entryArgs.episodeNum,
        entryArgs.episodeName,
        entryArgs.playerCode,
        entryArgs.playPositionMs,
        entryArgs.quality,
        videoId,
        coverUrl,
        title,
        score,
        episodesText,
        onBack,
        onNavigateToVideo,
        onDownload,
        onNavigateToCast,
        onNavigateToFeedback,
        onNavigateToTaskCenter,
        onTagRoute,
        vm,
    )
}

// Whether the watch-ad VIP banner slot is shown, so the enter placeholder can reserve its space.
// Without a view model, the state and login state are resolved once from Koin.
@Composable
private fun rememberEnterPlaceholderBannerReserved(model: EpisodeViewModel?): Boolean {
  // With a model, the live state is collected. Without one, an idle state is built once that
  // carries only reward-ad availability, which is false when the runner is missing or the lookup
  // throws.
  val state: EpisodeState =
    if (model != null) stateCollectAsStateWithLifecycle(model).value
    else
      remember {
        val runner = runCatching { KoinPlatform.getKoin().getOrNull<AdTaskRewardRunner>() }.getOrNull()
        EpisodeState.Idle(
          isRewardedAdAvailable = runner?.isRewardedAdAvailable() ?: false,
        )
      }
  // Without a model, the current login state is read once. It is null when the lookup fails, and
  // the cache key below uses it as it is.
  val loginState: LoginState? =
    if (model != null) model.loginState.collectAsStateWithLifecycle().value
    else
      remember {
        runCatching { KoinPlatform.getKoin().getOrNull<ObserveLoginStateUseCase>()?.current() }
          .getOrNull()
      }
  // Looked up once. A missing monitor counts as online through the true fallback below.
  val networkMonitor = remember { KoinPlatform.getKoin().getOrNull<DownloadNetworkMonitor>() }
  val isOnline =
    networkMonitor
      ?.isOnline
      ?.collectAsStateWithLifecycle()
      ?.value
      ?: true
  // A null cache gives a null cached decision, so the slot is decided from live inputs only.
  val bannerCache = remember { KoinPlatform.getKoin().getOrNull<WatchAdVipBannerDecisionCache>() }
  val membership = rememberCurrentMembership(true)
  val taskRewardVerdict = rememberTaskRewardSlotVerdict()
  // Only an Active state carries quota and entry flags. For Idle they become false or null, so
  // without a model the slot rests on reward availability, membership, network, the verdict and
  // the cached snapshot.
  val active = state as? EpisodeState.Active
  val watchAdVipTaskAvailable =
    watchAdVipRewardAvailable(
      rewardedAdAvailable = state.isRewardedAdAvailable,
      off = taskRewardVerdict.off,
    )
  val quotaSettled = active?.vipAdQuotaSettled == true
  val adQuotaExhausted = active?.isVipAdQuotaExhausted == true
  val detailRemoved = state.isDetailRemoved
  val vipAdEntryVisible = active?.vipAdEntryVisible
  val cachedDecision =
    bannerCache?.get(watchAdVipBannerCacheKey(loginState, membership))
  val quotaLoadFailed = active?.vipAdQuotaLoadFailed == true
  // Space is reserved whenever the slot is anything other than Hidden.
  return watchAdVipBannerSlot(
    rewardAvailable = watchAdVipTaskAvailable,
    quotaSettled = quotaSettled,
    quotaExhausted = adQuotaExhausted,
    detailRemoved = detailRemoved,
    membership = membership,
    entryEnabled = isOnline,
    detailEntryVisible = vipAdEntryVisible,
    cachedSnapshot = cachedDecision,
    quotaLoadFailed = quotaLoadFailed,
  ) != WatchAdVipBannerSlot.Hidden
}

/**
 * The last banner decision made by any episode placeholder in the process. It stays null until one
 * fresh decision has been made, is not saved, and resets with the process.
 */
private var lastEnterPlaceholderBannerReserved: Boolean? = null

// Reuses the last decision unless a transition asks for a fresh one or none is known yet.
@Composable
private fun rememberEnterPlaceholderBannerReservedStaged(
  model: EpisodeViewModel?,
  isDetailPlayTransition: Boolean,
): Boolean {
  val cached = lastEnterPlaceholderBannerReserved
  // Example: on the first entry the cache is null, so a fresh decision is computed. A later entry
  // without a detail-play transition returns the cached value without composing the fresh path at
  // all.
  if (isDetailPlayTransition || cached == null) {
    val fresh = rememberEnterPlaceholderBannerReserved(model)
    // Stored in a SideEffect, so a composition that is thrown away does not overwrite the cache.
    SideEffect { lastEnterPlaceholderBannerReserved = fresh }
    return fresh
  }
  return cached
}

/**
 * Danmaku-enabled flag for the enter placeholder.
 *
 * Seeded from [lastKnownDanmakuEnabled] or the persisted mirror; while [isDetailPlayTransition]
 * holds, it follows the live [GetDanmakuConfigUseCase] value and writes it back to both.
 */
private var lastKnownDanmakuEnabled: Boolean? = null

@Composable
private fun rememberEnterPlaceholderDanmakuEnabled(
  isDetailPlayTransition: Boolean = true,
): Boolean {
  // Lazy, so the Settings factory and mirror are built only when read. The seed reads the mirror
  // only when no last-known value exists, and the live branch writes through it.
  val mirror = remember {
    lazy {
      runCatching {
        KoinPlatform.getKoin().getOrNull<Settings.Factory>()?.let { DanmakuEnabledMirror(it) }
      }.getOrNull()
    }
  }
  // Seeded once: the process-wide last value first, then the persisted mirror, then true. See
  // resolvePlaceholderDanmakuEnabled.
  val seeded =
    remember {
      val lastKnown = lastKnownDanmakuEnabled
      resolvePlaceholderDanmakuEnabled(
        lastKnown,
        if (lastKnown == null) mirror.value else null,
      )
    }
  // Outside the transition the seed is returned, and nothing is subscribed or written back.
  if (!isDetailPlayTransition) return seeded

  // Built once. A missing use case gives an empty flow. catch swallows upstream errors and ends
  // the flow, so the collected state keeps its last value.
  val danmakuEnabledFlow: Flow<Boolean> = remember {
    KoinPlatform.getKoin().getOrNull<GetDanmakuConfigUseCase>()
      ?.invoke()
      ?.map { it.enabled }
      ?.distinctUntilChanged()
      ?.catch { }
      ?: emptyFlow()
  }
  // Starts from the seed until the use case emits.
  val danmakuEnabled = danmakuEnabledFlow.collectAsStateWithLifecycle(initialValue = seeded)
  // Written after every committed composition, so the next placeholder in this process and the
  // persisted mirror both start from the last value shown.
  SideEffect {
    lastKnownDanmakuEnabled = danmakuEnabled.value
    mirror.value?.write(danmakuEnabled.value)
  }
  return danmakuEnabled.value
}

// True when the previously rendered mode and [renderedScreenMode] form a landscape fullscreen exit.
@Composable
fun rememberEnteredFromFullscreenExit(renderedScreenMode: ScreenMode): Boolean {
  // The memo holds the mode rendered by the previous committed composition, and is null before the
  // first commit.
  val memo = remember { RenderedScreenModeMemo() }
  // Trace: previous WideFull and now NarrowNormal give true for this composition. After the
  // SideEffect stores NarrowNormal, the next composition gives false.
  val enterForFullscreenExit = isLandscapeFullscreenExit(memo.mode, renderedScreenMode)
  SideEffect { memo.mode = renderedScreenMode }
  return enterForFullscreenExit
}

/**
 * Gets the page's EpisodeViewModel from the current ViewModelStore, building it only if none is
 * stored, and hands a Load dispatcher for videoId to DispatchEpisodeLoadOnFirstComposition. The
 * dispatcher is rebuilt whenever the model, the nav mark or any load argument changes.
 */
@Composable
private fun rememberEpisodeViewModelAndDispatchLoad(
    videoId: String,
    userAnimeId: Int?,
    playbackSeekSeconds: String?,
    playbackEpisodeId: String?,
    savedEpisodeCardSequence: Long?,
    savedThumbnailUrl: String?,
    autoPlay: Boolean,
): EpisodeViewModel {
    val navStart = LocalEpisodeEnterNavStart.current
    // The initializer captures the nav mark. viewModel() calls it only when the store holds no
    // instance, so a reused model logs no vm_created event.
    val episodeViewModelInitializer: CreationExtras.() -> EpisodeViewModel = remember(navStart) {
        {
            val factoryStart = TimeSource.Monotonic.markNow()
            EpisodeViewModel().also {
                // Later entries in this process read this flag at their first composition in
                // EpisodeScreen, as the not-cold input to the split and defer decisions.
                EpisodeViewModelWarmth.constructed = true
                episodePerfLogger.i {
                    // A nav mark older than EpisodePerfNavStartMaxAge is treated as stale, and the
                    // router's recent mark is used instead.
                    val sinceNavMs = perfSinceMs(
                        navStart?.takeIf { it.elapsedNow() <= EpisodePerfNavStartMaxAge }
                            ?: NavigationStartMarks.recentMark(EpisodeRouter::class),
                    )
                    "event=vm_created costMs=${factoryStart.elapsedNow().inWholeMilliseconds} " +
                        "sinceNavMs=$sinceNavMs"
                }
            }
        }
    }
    val viewModel: EpisodeViewModel = viewModel(initializer = episodeViewModelInitializer)
    // Reads the model's current state and the last dispatched id on each call, so it answers for
    // the moment it is asked.
    val isLoaded = remember(viewModel) {
        { id: String ->
            isEpisodeRouteLoaded(viewModel.state.value, id, viewModel.dispatchedRouteLoadVideoId)
        }
    }
    val dispatchLoad = remember(
        viewModel,
        navStart,
        userAnimeId,
        playbackSeekSeconds,
        playbackEpisodeId,
        savedEpisodeCardSequence,
        savedThumbnailUrl,
        autoPlay,
    ) {
        { id: String ->
            viewModel.dispatchedRouteLoadVideoId = id
            // The id is recorded before Load is sent, so an isLoaded check made during or after
            // the dispatch already sees it.
            episodePerfLogger.i {
                "event=load_dispatch videoId=$id " +
                    "sinceNavMs=${
                        perfSinceMs(
                            navStart?.takeIf {
                                it.elapsedNow() <= EpisodePerfNavStartMaxAge
                            } ?: NavigationStartMarks.recentMark(EpisodeRouter::class),
                        )
                    }"
            }
            // Load takes the remembered arguments in the order received here, with autoPlay passed
            // by name.
            viewModel(
                EpisodeAction.Load(
                    id,
                    userAnimeId,
                    playbackSeekSeconds,
                    playbackEpisodeId,
                    savedEpisodeCardSequence,
                    savedThumbnailUrl,
                    autoPlay = autoPlay,
                ),
            )
        }
    }
    // The load-check and dispatch lambdas are handed over together. That helper decides whether
    // and when the dispatch runs.
    DispatchEpisodeLoadOnFirstComposition(
        videoId = videoId,
        isLoaded = isLoaded,
        dispatchLoad = dispatchLoad,
    )
    return viewModel
}

/**
 * 退出保持进行中时继续按 `WideFull` 渲染；否则按请求模式调整视口比例后渲染。
 */
@Composable
fun rememberFullscreenExitRenderedMode(
    requestedScreenMode: ScreenMode,
    isExchangeSideSheetOpen: Boolean,
    isCompactWidth: Boolean,
): ScreenMode {
    // The coordinator lives across recompositions. holdSequence records the last sequence whose
    // hold finished, and it is fed back into update as completedSequence.
    val coordinator = remember { FullscreenExitHold() }
    val holdSequence = remember { mutableIntStateOf(0) }
    val activeSequence = coordinator.update(
        requestedMode = requestedScreenMode,
        isExchangeSideSheetOpen = isExchangeSideSheetOpen,
        isCompactWidth = isCompactWidth,
        completedSequence = holdSequence.intValue,
    )

    // Restarts when the active sequence changes. A change in the middle of a hold cancels the
    // running wait, so the older sequence's completion is never recorded.
    LaunchedEffect(activeSequence) {
        if (activeSequence != 0) {
            runFullscreenExitHold(activeSequence) {
                holdSequence.intValue = activeSequence
            }
        }
    }

    // During a hold, WideFull is rendered whatever mode was requested. For example, a request for
    // NarrowNormal while sequence 3 is active renders WideFull until sequence 3's hold ends.
    return if (activeSequence != 0) {
        ScreenMode.WideFull
    } else {
        requestedScreenMode.changeViewportRatio(isExchangeSideSheetOpen)
    }
}

/**
 * Examples: (false, mirror) gives false without reading the mirror; (null, null) gives true;
 * (null, mirror) gives the mirror's read() result, and true if that is null.
 */
fun resolvePlaceholderDanmakuEnabled(
    enabled: Boolean?,
    mirror: DanmakuEnabledMirror?,
): Boolean = enabled ?: mirror?.read() ?: true

/**
 * Suspends across display frames until at least three frames have been seen and the first-to-last
 * span is at least 80 ms, then calls onComplete. At 60 Hz, frames arrive about every 16.7 ms, so
 * three frames span only 33 ms and the hold ends on the sixth frame (5 × 16.7 ≈ 83 ms). If
 * cancelled first, onComplete is not called and the finally block logs by=early.
 */
internal suspend fun runFullscreenExitHold(sequence: Int, onComplete: () -> Unit) {
    episodePerfLogger.i { "event=fs_exit_hold_start seq=$sequence" }
    // Everything starts at zero so the finally log still works when the hold is cancelled before
    // the first frame, reporting frames=0 and costMs=0.
    var finishedByFallback = false
    var startFrameNanos = 0L
    var lastFrameNanos = 0L
    var meaningfulFrames = 0
    try {
        // 至少等 3 帧，且首末帧间隔达到 80ms 后才结束保持。
        startFrameNanos = withFrameNanos { it }
        lastFrameNanos = startFrameNanos
        meaningfulFrames = 1
        while (true) {
            // Checked before waiting for the next frame. At 120 Hz (about 8.3 ms per frame) the
            // span reaches 80 ms only on the eleventh frame.
            if (meaningfulFrames >= 3 && lastFrameNanos - startFrameNanos >= 80_000_000L) {
                // A hold that runs to its end always takes this branch, so a completed hold is
                // always logged with by=fallback.
                finishedByFallback = true
                onComplete()
                break
            }
            val frameNanos = withFrameNanos { it }
            lastFrameNanos = frameNanos
            meaningfulFrames += 1
        }
    } finally {
        episodePerfLogger.i {
            "event=fs_exit_hold_end seq=$sequence by=${if (finishedByFallback) "fallback" else "early"} " +
                "frames=$meaningfulFrames costMs=${(lastFrameNanos - startFrameNanos) / 1_000_000}"
        }
    }
}

/**
 * All four must hold. Enabled, Idle with a selection and not blocked gives true; Idle without a
 * selection gives false; any non-Idle playback gives false. EpisodeScreenImpl passes the Active
 * state's interstitialReady as the first flag, and the selected episode being local and unplayable
 * as the block.
 */
fun shouldAutoStartPlayback(
    autoPlayEnabled: Boolean,
    playback: PlaybackState,
    autoStartBlocked: Boolean,
): Boolean = autoPlayEnabled &&
    playback is PlaybackState.Idle &&
    playback.selection != null &&
    !autoStartBlocked

/**
 * The bottom sheet is the fallback. It shows only when the exchange is visible and neither the
 * WideFull overlay nor the WideNormal side sheet takes it. Examples: NarrowNormal gives true;
 * WideFull gives false; WideNormal with the side flag gives false, and without it gives true.
 */
internal fun shouldShowExchangeBottomSheet(
    isExchangeSheetVisible: Boolean,
    screenMode: ScreenMode,
    isExchangeSideSheetOpen: Boolean,
): Boolean = isExchangeSheetVisible &&
    !shouldShowLandscapeExchangeOverlay(isExchangeSheetVisible, screenMode) &&
    !shouldShowExchangeSideSheet(
        isExchangeSheetVisible = isExchangeSheetVisible,
        isExchangeSideSheetOpen = isExchangeSideSheetOpen,
        screenMode = screenMode,
    )

/**
 * Only WideFull gets the overlay; NarrowFull and the normal modes do not.
 */
internal fun shouldShowLandscapeExchangeOverlay(
    isExchangeSheetVisible: Boolean,
    screenMode: ScreenMode,
): Boolean = isExchangeSheetVisible && screenMode == ScreenMode.WideFull

/**
 * 宽屏换源侧栏可见性：常规模式 + 侧栏开关打开时才显示。
 */
internal fun shouldShowExchangeSideSheet(
    isExchangeSheetVisible: Boolean,
    isExchangeSideSheetOpen: Boolean,
    screenMode: ScreenMode,
): Boolean = isExchangeSheetVisible &&
    isExchangeSideSheetOpen &&
    screenMode == ScreenMode.WideNormal

/**
 * The real episode screen. It collects the model's state and side flows, builds the pause,
 * danmaku-input, audio-focus and fullscreen-queue controllers, and installs lifecycle, cast,
 * auto-start and side-effect handlers. It then provides page-wide locals and renders
 * EpisodeScreenContent in the rendered screen mode. Callbacks that leave the page go through
 * runOutsideFullscreen, so fullscreen is exited before they run.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun EpisodeScreenImpl(
    slugId: String,
    epNum: Int? = null,
    episodeName: String? = null,
    playerCode: String? = null,
    playPositionMs: Long? = null,
    quality: String? = null,
    contentKey: String? = null,
    coverUrl: String? = null,
    title: String? = null,
    score: String? = null,
    episodesText: String? = null,
    onBack: () -> Unit = {},
    onAnimeRouteClick: (String) -> Unit = {},
    onDownload: (Long, String) -> Unit = { _, _ -> },
    onNavigateToCast: (String, String, Boolean) -> Unit = { _, _, _ -> },
    onNavigateToFeedback: (String, String, Int?, String?, String?) -> Unit = { _, _, _, _, _ -> },
    onNavigateToTaskCenter: () -> Unit = {},
    onTagRoute: (String, String) -> Unit = { _, _ -> },
    model: EpisodeViewModel,
) {
    // Read through a delegate, so any lambda here that reads state gets the value at the moment it
    // runs, not the value when it was built.
    val state by model.stateCollectAsStateWithLifecycle()
    // Called with the default transition flag, so here it follows the live danmaku config and
    // keeps the process-wide last value and the mirror current.
    val activeEnterPlaceholderDanmakuEnabled = rememberEnterPlaceholderDanmakuEnabled()
    // Once Active, the state's video id wins over the route slug. For example, slug "a" with
    // Active videoId "b" gives "b" for comments, reviews and feedback.
    val routeVideoId = (state as? EpisodeState.Active)?.videoId ?: slugId
    val seasonTabs = state.getSeasonTabs()
    val statePreviewVideoId = (state as? EpisodeState.Active)?.videoId
    val routePreview = rememberEpisodeRoutePreview(slugId, title, score, statePreviewVideoId, episodesText)
    val detailCoverUrl = state.videoDetailData?.coverUrl
    val currentSessionFallbackCoverUrl =
        resolveEpisodeCoverUrl(
            detailCoverUrl,
            coverUrl,
            slugId,
            (state as? EpisodeState.Active)?.videoId
        )
    // A seasons host exists only with two or more tabs, so a video with zero or one season gets
    // EpisodeSeasonsHost.None. It is rebuilt when the tabs or the model change.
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
    val networkMonitor = remember {
        KoinPlatform.getKoin().getOrNull<DownloadNetworkMonitor>()
    }
    // 无网络监听时视为在线
    val isNetworkOnline =
        networkMonitor?.isOnline?.collectAsStateWithLifecycle()?.value
            ?: true
    // Looked up once and passed down as it is, null when not bound.
    val bannerDecisionCache =
        remember { KoinPlatform.getKoin().getOrNull<WatchAdVipBannerDecisionCache>() }

    // The State object is kept as well as the delegate, so lambdas built once, such as the
    // audio-focus readers and the cast baseline collector, can read the current player when they
    // run.
    val activePlayerState = model.activePlayer.collectAsStateWithLifecycle()
    val activePlayer by activePlayerState
    val targetEpisode by model.activeEpisodeNum.collectAsStateWithLifecycle()
    val episodeSwitchCoverHeld by model.episodeSwitchCoverHeld.collectAsStateWithLifecycle()
    // Recomputed only when the detail's default ratio string changes. It is null for a missing or
    // malformed string.
    val fallbackAspect = remember(state.videoDetailData?.defaultAspectRatio) {
        parseMediaAspectRatio(state.videoDetailData?.defaultAspectRatio)
    }
    // A player without the aspect-ratio feature renders FIT.
    val effectiveAspectRatioMode =
        activePlayer.features[VideoAspectRatio]?.mode?.collectAsStateWithLifecycle()?.value
            ?: AspectRatioMode.FIT
    val castSnapshot by model.castSessionSnapshot.collectEpisodeCastSnapshot()
    // Recomputed whenever the cast snapshot or any part of the state changes.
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
    // Restarts when the model or either controller changes. Each sleep deadline is passed to the
    // danmaku input controller together with the pause controller, and that controller carries out
    // the pause.
    LaunchedEffect(model, playbackPauseController, episodeDanmakuInputController) {
        model.sleepTimer.deadlineReached.collect {
            episodeDanmakuInputController.onSleepDeadline(playbackPauseController)
        }
    }

    val context = LocalContext.current
    val platformWindow = LocalPlatformWindow.current

    val currentEpisodeCatalog = state.currentCatalog
    // Empty when there is no current catalog.
    val availablePlayerCodes = currentEpisodeCatalog?.availablePlayerCodes.orEmpty()

    // 每个路由各自一份内容状态
    val episodeContentState = key(slugId) { rememberEpisodeContentState() }

    val castEntryAvailable = state.isCastAvailable
    // A connected session only counts when a cast entry is available at all.
    val castSessionConnected = castEntryAvailable && model.isCastConnected
    // 投屏入口提示：不可投屏时清 false；已为 true 时不再重复发现
    val castEntryHint by produceState(
        castSessionConnected,
        slugId,
        context,
        castEntryAvailable
    ) {
        // produceState takes castSessionConnected as its first value only on first composition;
        // when a key changes, the block restarts with the value it last produced. If cast is
        // unavailable the hint is forced to false, and a true hint is kept without a new
        // discovery. Otherwise discovered device ids are awaited with a 12-second bound, and
        // markCastDeviceDiscovered is passed as the callback.
        if (!castEntryAvailable) {
            value = false
            return@produceState
        }
        if (value) return@produceState
        value = awaitCastEntryHint(
            discoverDevices(context = context).map { device -> device.udn },
            12.seconds,
            { model.markCastDeviceDiscovered() }
        )
    }

    // Comment and review models come from Koin through viewModel's factory lambda. The factory
    // runs only when the store has no instance, so the instance outlives recompositions.
    val commentVm = viewModel<CommentViewModel> { KoinPlatform.getKoin().get() }
    val commentState by commentVm.stateCollectAsStateWithLifecycle()

    // The explicit key keeps this exchange model apart from any ExchangeViewModel stored under the
    // default key in the same store.
    val exchangeVm = viewModel<ExchangeViewModel>(key = "episode-vip-exchange") { KoinPlatform.getKoin().get() }
    val exchangeState by exchangeVm.stateCollectAsStateWithLifecycle()

    val reviewVm = viewModel<ReviewViewModel> { KoinPlatform.getKoin().get() }
    val reviewState by reviewVm.stateCollectAsStateWithLifecycle()

    val toaster = LocalToaster.current
    // The wrapper reads the model's current screen mode each time it checks isFull, so one
    // instance serves both normal and full modes.
    val fullscreenCenteredToaster = remember(toaster, model) {
        FullscreenCenteredToaster(toaster) { model.state.value.screenMode.isFull }
    }

    val audioFocusPort = rememberAudioFocusPort()
    // The controller is kept across player switches, but the state and pause lambdas read the
    // player from activePlayerState on every call, not the one present when the controller was
    // created.
    val audioFocusController = remember(audioFocusPort, playbackPauseController, episodeDanmakuInputController) {
        // Arguments by position: the port, the pause controller, a state reader, a pauser, a
        // callback for a pause by the user, and the focus-busy toast.
        PlaybackAudioFocusController(
            audioFocusPort,
            playbackPauseController,
            { playbackStateOfPlayer(activePlayerState) },
            { pausePlayer(activePlayerState) },
            { onPlaybackPausedByUser(episodeDanmakuInputController, playbackPauseController) },
            { showAudioFocusBusyToast(fullscreenCenteredToaster) },
        )
    }
    // Focus is requested once playback plays and released when the controller is replaced or the
    // screen leaves.
    DisposableEffect(audioFocusController) {
        // Focus is released when this controller is replaced or the screen leaves composition.
        createAudioFocusDisposable(audioFocusController, this)
    }
    // Restarts on a player switch, so the controller always hears the active player's state,
    // stalls included.
    LaunchedEffect(audioFocusController, activePlayer) {
        playbackStateWithStallFlow(activePlayer).collect(audioFocusController::onPlaybackStateChanged)
    }
    // The active player's progress goes to the playback history on each change of its playback state.
    LaunchedEffect(model, activePlayer) {
        // Restarts when the model or player changes. Each emitted report goes through
        // reportPlaybackProgress, which drops reports held by the resume snapshot.
        flow { model.reportPlaybackProgress(activePlayer, this) }.collect { reportPlaybackProgress(model, it) }
    }

    val isCastDisconnected = castSnapshot.state is CastSessionState.Disconnected
    // Any snapshot state other than Disconnected counts as casting.
    val isCasting = !isCastDisconnected
    SideEffect {
        // Pushed after every committed composition, not only when the value changes.
        audioFocusController.onCastingChanged(isCasting)
    }
    // 切集时通知音频焦点控制器
    var audioFocusEpisodeKey by remember(audioFocusController) { mutableStateOf(activeEpisodeKey) }
    // Compared during composition, written in the SideEffect. For example, a key change from A to
    // B gives a mismatch, the SideEffect stores B and notifies once, and the next composition
    // finds the keys equal.
    if (audioFocusEpisodeKey != activeEpisodeKey) {
        SideEffect {
            audioFocusEpisodeKey = activeEpisodeKey
            audioFocusController.onEpisodeChanged()
        }
    }

    val scope = rememberCoroutineScope()
    val fastSkipLockState = model.fastSkipLockState
    val clipboardManager = LocalClipboardManager.current
    // The sheet flag and the preferred level id are saveable, so an open exchange sheet survives
    // recreation. The State objects themselves go down to the content so children can write them.
    val exchangeSheetVisibleState = rememberSaveable { mutableStateOf(false) }
    var isExchangeSheetVisible by exchangeSheetVisibleState
    val preferredExchangeLevelIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var preferredExchangeLevelId by preferredExchangeLevelIdState
    // The coin prompt and its message are saveable too, so an open prompt survives recreation with
    // its text.
    var isDanmakuCoinPromptVisible by rememberSaveable { mutableStateOf(false) }
    var danmakuCoinPromptMessage by rememberSaveable { mutableStateOf("") }
    // One coordinator per screen. The effects below clear it when the presentation, the selection,
    // the danmaku session, playback or the screen mode change, and when the model asks for it.
    val danmakuInputOpenCoordinator = remember { DanmakuInputOpenCoordinator() }
    var restoreFullscreenOnReturn by rememberSaveable { mutableStateOf(false) }

    // Every open request goes through the coordinator together with the model.
    val openDanmakuInput: (() -> Unit) -> Unit = { open ->
        danmakuInputOpenCoordinator.request(model, open)
    }
    // 先退出全屏再执行跳转
    val runOutsideFullscreen: (() -> Unit) -> Unit = { action ->
        scope.launch {
            // The action runs only after exitFullscreen returns, inside the screen's coroutine
            // scope, so it can be dropped if the screen leaves composition first.
            platformWindow.exitFullscreen(context)
            action()
        }
    }
    val navigateToCast: (String, String, Boolean) -> Unit = { videoId, episodeId, resume ->
        runOutsideFullscreen { onNavigateToCast(videoId, episodeId, resume) }
    }
    // In picture-in-picture the centered toast is dismissed before leaving.
    val openDownload: (Long, String) -> Unit = { id, playerCode ->
        if (state.isInPictureInPictureMode) {
            fullscreenCenteredToaster.dismiss()
        }
        runOutsideFullscreen { onDownload(id, playerCode) }
    }
    val navigateToTaskCenter: () -> Unit = {
        runOutsideFullscreen(onNavigateToTaskCenter)
    }
    // The title, selection and cover are read when the user taps, because state is read through
    // its delegate.
    val openFeedback: () -> Unit = {
        runOutsideFullscreen {
            val selection = state.selection
            onNavigateToFeedback(
                routeVideoId,
                state.videoDetailData?.title.orEmpty(),
                selection?.episodeNum,
                selection?.episodeName,
                state.videoDetailData?.coverUrl,
            )
        }
    }

    // Init is sent only when the comment model holds another video, so the same video on a reused
    // store keeps its loaded comments. The 1 is the second Init argument.
    LaunchedEffect(routeVideoId) {
        if (commentVm.state.value.videoId != routeVideoId) {
            commentVm.dispatchAction(CommentAction.Init(routeVideoId, 1))
        }
    }
    // The same guard for reviews: Init is sent only when the stored review video differs.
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
    // On leaving, the model gets the foreground flag as the lifecycle shows it at disposal:
    // leaving while the owner is at least STARTED reports true.
    DisposableEffect(model, lifecycleOwner) {
        onDispose {
            model(
                EpisodeAction.ChangeAppForeground(
                    lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                )
            )
        }
    }
    // Sends the initial foreground flag once per lifecycle owner.
    LaunchedEffect(lifecycleOwner) {
        model(
            EpisodeAction.ChangeAppForeground(
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            )
        )
    }
    OnLifecycleEvent { event ->
        when (event) {
            // Back from a stop: the page counts as foreground, a sleep deadline passed while away
            // pauses for good, then what was handed to the lifecycle while stopped resumes.
            Lifecycle.Event.ON_START -> {
                // ON_START marks foreground before the sleep check, so the deadline is applied
                // with the page already counted as foreground.
                model.markAppForegroundNow(true)
                if (model.sleepTimer.refresh()) episodeDanmakuInputController.onSleepDeadline(playbackPauseController)
                episodeDanmakuInputController.onPageStarted()
            }

            // On every resume the model and audio focus hear that the page is in the foreground,
            // and the exchange data is refreshed.
            Lifecycle.Event.ON_RESUME -> {
                model(EpisodeAction.ChangeAppForeground(true))
                audioFocusController.onBackgroundChanged(false)
                exchangeVm.dispatchAction(ExchangeAction.RefreshData)
            }

            // The position is written when the page pauses and flushed to the cloud when it stops
            // (leaving it or the app), while the screen still counts as foreground.
            Lifecycle.Event.ON_PAUSE -> pagePausedProgressReportOrNull(model.immediateProgressReportOrNull())?.let { model(it) }

            // After the final report, the model is told it is in the background first, then the
            // danmaku input controller (given the pause controller), then audio focus.
            Lifecycle.Event.ON_STOP -> {
                model.immediateProgressReportOrNull()?.let { model(it) }
                model(EpisodeAction.ChangeAppForeground(false))
                episodeDanmakuInputController.onAppBackground(playbackPauseController)
                audioFocusController.onAppBackground()
            }

            else -> {}
        }
    }
    // Watches for leaving picture-in-picture. The first collected value normally equals wasInPip,
    // so starting the watch does nothing. Example: PiP goes true to false while the lifecycle is
    // below STARTED, and the input is closed through the controller.
    LaunchedEffect(model, lifecycleOwner, episodeDanmakuInputController, playbackPauseController) {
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

    // While the input is visible, auto-pause goes through the controller.
    DanmakuInputAutoPauseEffect(episodeDanmakuInputController.isInputVisible) {
        episodeDanmakuInputController.onInputAutoPause()
    }

    // The flows are rebuilt per player, and the first value is read from the new player at once,
    // so the first composition after a switch already shows its state.
    val mediaPlaybackState by remember(activePlayer) { playbackStateWithStallFlow(activePlayer) }
        .collectAsStateWithLifecycle(playbackStateWithStall(activePlayer))
    val playingOrStalled by remember(activePlayer) { playingOrStalledFlow(activePlayer) }
        .collectAsStateWithLifecycle(isPlayingOrStalled(activePlayer))
    // A placeholder player is never shown as playing, whatever the flows report.
    val isPlaying = episodeShowsPlaying(isPlaceholderPlayer(activePlayer), playingOrStalled)
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    // Restarts on each media state change and passes the player current at that moment.
    LaunchedEffect(episodeDanmakuInputController, mediaPlaybackState) {
        episodeDanmakuInputController.onPlaybackStateChanged(activePlayer, mediaPlaybackState)
    }
    if (isPlaying) {
        // Stays in composition only while isPlaying holds.
        KeepScreenOnEffect()
    }

    val mediaProperties by remember(activePlayer) { activePlayer.mediaProperties }
        .collectAsStateWithLifecycle()
    // 0 until the media properties report a duration.
    val durationMillis = mediaProperties?.durationMillis ?: 0L
    val playbackSpeed =
        ((state as? EpisodeState.Active)?.playback as? PlaybackState.Playing)?.playbackSpeed ?: 1.0f
    // Arguments by position: the cast-disconnected flag, the titles, the playing flag, toggle,
    // next and previous availability with their actions, a position reader, duration, speed, seek,
    // and whether the player is paused while buffering. The toggle tells the danmaku input
    // controller before the model flips playback.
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
        { activePlayer.currentPositionMillis.value },
        durationMillis,
        playbackSpeed,
        { positionMillis -> model(EpisodeAction.SeekTo(positionMillis)) },
        mediaPlaybackState == MediaPlaybackState.PAUSED_BUFFERING,
    )

    // Saved, so a recreated page does not auto-start a second time in Once mode.
    var startPlaybackConsumed by rememberSaveable { mutableStateOf(false) }
    // Read once per slug and model; arming later does not change it for this composition.
    val startPlaybackOnce = remember(slugId, model) { model.isColdStartCastResumeArmedFor(slugId) }
    // The start mode is decided once when the effect starts, from the values at that moment. If
    // startPlaybackConsumed flips later, a Once mode stops starting playback on later signals.
    LaunchedEffect(state.isAutoPlayEnabled, startPlaybackOnce) {
        val autoPlayEnabled = state.isAutoPlayEnabled
        // Trace: autoplay on gives Always; autoplay off but armed and not yet consumed gives Once;
        // anything else gives Off, and the effect ends.
        val mode = episodeAutoStartMode(autoPlayEnabled, startPlaybackOnce, startPlaybackConsumed)
        if (mode == EpisodeAutoStartMode.Off) return@LaunchedEffect
        // snapshotFlow emits a new signal whenever a state read inside it changes, and
        // collectLatest lets a newer signal replace one still being handled.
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
            if (signal.shouldStart && !(mode == EpisodeAutoStartMode.Once && startPlaybackConsumed)) {
                // startPlaybackConsumed is set only when armed, so in Always mode it stays false
                // and later signals can start playback again.
                model(EpisodeAction.StartPlayback)
                if (startPlaybackOnce) {
                    startPlaybackConsumed = true
                }
            }
        }
    }

    // The baseline is the player's position at the moment the player or the episode key changes.
    val phoneFallbackBaseline = remember(activePlayer, activeEpisodeKey) {
        PhoneFallbackBaseline(activePlayer.currentPositionMillis.value)
    }
    // Keyed on the State object, not the player, so a player switch does not restart collection;
    // each snapshot reads the player current at that moment.
    LaunchedEffect(model, phoneFallbackBaseline, activePlayerState) {
        model.castSessionSnapshot.collect { snapshot ->
            phoneFallbackBaseline.onCastSnapshot(snapshot, activePlayer.currentPositionMillis.value)
        }
    }
    // By position: the player state, the episode key, the baseline, a check for progress the cast
    // already recorded, and a dispatcher for the progress action.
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
    // Another page opened over this one covers it until it closes; the model's guards hold playback meanwhile.
    val screenModeReapplyPending = rememberSaveable { mutableStateOf(false) }
    // First activation stores true without reapplying. When the page is covered and later
    // re-enters composition, the effect runs again and sends ReapplyScreenMode. The flag is saved,
    // so a recreated page also reapplies. Dispose marks the screen inactive.
    DisposableEffect(model) { activateScreen(model, screenModeReapplyPending) }
    // WideFull with picture-in-picture off is reapplied each time the lifecycle reaches RESUMED.
    ReapplyWideFullOnResumeEffect(state.screenMode, state.isInPictureInPictureMode) {
        model(EpisodeAction.SetFullscreen(true, true))
    }

    val windowAdaptiveInfo = currentAppWindowAdaptiveInfo()
    // Wide when the width is at least 840 or the height is under 480. For example, an 800 by 400
    // landscape window is wide through the height rule, and a 600 by 900 portrait window is not.
    val isWideViewport =
        windowAdaptiveInfo.windowSizeClass.isWidthAtLeastBreakpoint(840) ||
            !windowAdaptiveInfo.windowSizeClass.isHeightAtLeastBreakpoint(480)
    // The rail layout uses only the width rule, so the 800 by 400 window above is wide but not
    // rail.
    val isWideRailLayout = windowAdaptiveInfo.windowSizeClass.isWidthAtLeastBreakpoint(840)
    // Combines the state's picture-in-picture flag with the window's own.
    val isLayoutInPictureInPicture = resolveLayoutInPictureInPicture(
        state.isInPictureInPictureMode,
        rememberWindowInPictureInPicture()
    )
    val renderedScreenMode = rememberFullscreenExitRenderedMode(
        state.screenMode,
        isWideViewport,
        isLayoutInPictureInPicture
    )
    // True only on the composition where the rendered mode moves from WideFull to NarrowNormal.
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
    // The rail flag fills the side-sheet-open slot. A visible exchange thus becomes a side sheet
    // in WideNormal on a rail-width window, and a bottom sheet in other modes except WideFull.
    val showExchangeSideSheet =
        shouldShowExchangeSideSheet(showExchangePresentation, isWideRailLayout, renderedScreenMode)
    val showExchangeBottomSheet =
        shouldShowExchangeBottomSheet(showExchangePresentation, renderedScreenMode, isWideRailLayout)
    // Passed as State, so the player section, built once, reads the current interaction mode.
    val exchangeInteractionMode = rememberUpdatedState(
        if (isLandscapeExchangeVisible) PlayerInteractionMode.ExchangeEmbedded else PlayerInteractionMode.Normal
    )
    EpisodeSystemNavigationEffect(renderedScreenMode, isLayoutInPictureInPicture)
    // Exchange data is refreshed each time the landscape overlay appears.
    LaunchedEffect(isLandscapeExchangeVisible) {
        if (isLandscapeExchangeVisible) {
            exchangeVm.dispatchAction(ExchangeAction.RefreshData)
        }
    }
    // A change in the rendered mode or in picture-in-picture drops pending input requests before
    // the controller hears about it.
    LaunchedEffect(episodeDanmakuInputController, renderedScreenMode, state.isInPictureInPictureMode) {
        danmakuInputOpenCoordinator.clear()
        episodeDanmakuInputController.onScreenPresentationChanged(
            renderedScreenMode,
            state.isInPictureInPictureMode
        )
    }
    // A new selection drops pending input requests before the controller hears about the new
    // session.
    LaunchedEffect(episodeDanmakuInputController, state.selection) {
        danmakuInputOpenCoordinator.clear()
        episodeDanmakuInputController.onPlaybackSessionChanged(state.selection)
    }
    // A change in the danmaku account session, playback or the screen mode drops pending input
    // requests.
    LaunchedEffect(state.danmaku.accountSession, state.playback, state.screenMode) {
        danmakuInputOpenCoordinator.clear()
    }
    // Runs at start and each time the flag flips.
    LaunchedEffect(isWideViewport) {
        model(EpisodeAction.ChangeViewportRatio(isWideViewport))
    }

    // Wide viewports need no orientation change and report success. Narrow ones report
    // requestFullscreenOrientation's result.
    val applyFullscreenOrientation: (Boolean) -> Boolean = { fullscreen ->
        isWideViewport || context.requestFullscreenOrientation(fullscreen)
    }
    val fullscreenQueue = remember { FullscreenRequestQueue() }
    // Bumped for each queued request; the timeout effect below is keyed on it.
    var fullscreenQueuedSeq by remember { mutableIntStateOf(0) }
    // Switching while the target episode differs from the selected one, or while the switch cover
    // is held.
    val fullscreenSwitching =
        isEpisodeSwitchPending(state.selection?.episodeNum, targetEpisode) || episodeSwitchCoverHeld
    val fullscreenSwitchingState = rememberUpdatedState(fullscreenSwitching)
    val currentApplyFullscreenOrientation by rememberUpdatedState(applyFullscreenOrientation)
    val fullscreenSwitchFailedState = rememberUpdatedState(
        state.isError ||
            state.playback is PlaybackState.Error ||
            mediaPlaybackState == MediaPlaybackState.ERROR
    )
    // Built once per model and queue. Switching and the orientation call are read through State,
    // so the requester sees current values.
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
        // Also runs at start. When the queue gives back a value it is sent; null means nothing was
        // left to send.
        val fullscreen = fullscreenQueue.drain(fullscreenSwitching, model.state.value.screenMode.isFull)
        if (fullscreen != null) {
            model(EpisodeAction.SetFullscreen(fullscreen, true))
        }
    }
    // 排队超时兜底
    LaunchedEffect(fullscreenQueuedSeq) {
        // Each queued request bumps the sequence and restarts the 8-second wait, so the timeout
        // counts from the most recent request. The queue then decides from the current full flag,
        // whether the page is RESUMED, and whether the screen or playback failed.
        if (fullscreenQueuedSeq == 0) return@LaunchedEffect
        delay(8000L)
        val current = model.state.value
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

    // In-progress only counts while the landscape overlay is showing.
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
    // Built once. The first lambda always answers false; the leave gate comes from
    // castRecoveryLeaveGateShared.
    val backGate = remember {
        EpisodeBackGate({ false }, castRecoveryLeaveGateShared())
    }
    val onBackPressed: () -> Unit = {
        when {
            showExchangePresentation -> if (!isExchangeInProgress) dismissExchange()
            state.screenMode.isFull -> model(EpisodeAction.SetFullscreen(state.screenMode.isWide, false))
            else -> backGate.tryLeave { model(EpisodeAction.NavigateBack) }
        }
    }
    BackHandler(onBack = onBackPressed)

    // A counter, not a flag. Each browse request increments it and restarts the effect, even when
    // the earlier request has not finished.
    var showRecommendationsWhenLoadFinished by remember { mutableStateOf(0) }
    LaunchedEffect(showRecommendationsWhenLoadFinished) {
        if (showRecommendationsWhenLoadFinished == 0) return@LaunchedEffect
        // Reads the state when the effect runs. No recommendations, or an error, sends the user
        // back instead of scrolling.
        val shouldScroll =
            (state as? EpisodeState.Active)?.recommendations.orEmpty().isNotEmpty() &&
                    !state.isError
        if (!shouldScroll) {
            onBack()
            return@LaunchedEffect
        }
        // 无法滚动到推荐区时直接返回
        if (!scrollToRecommendations(episodeContentState)) {
            onBack()
        }
    }

    // Share opens the system chooser with a plain-text subject and body. Cast navigation leaves
    // fullscreen first, and effects not listed are ignored.
    model.collectSideEffects { effect ->
        when (effect) {
            is EpisodeEffect.ShowMessage -> fullscreenCenteredToaster.show(effect.message)
            is EpisodeEffect.NavigateBack -> onBack()
            is EpisodeEffect.Share -> context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, effect.title)
                        .putExtra(Intent.EXTRA_TEXT, effect.text),
                    effect.title,
                ),
            )
            is EpisodeEffect.NavigateToCast ->
                navigateToCast(effect.sessionId, effect.videoUrl, effect.reselectDevice)
            is EpisodeEffect.ClearPendingDanmakuInput -> danmakuInputOpenCoordinator.clear()
            is EpisodeEffect.ShowDanmakuCoinInsufficient -> {
                danmakuCoinPromptMessage = effect.message
                isDanmakuCoinPromptVisible = true
            }
            is EpisodeEffect.ShowVipExchange -> {
                preferredExchangeLevelId = effect.preferredLevelId
                isExchangeSheetVisible = true
                exchangeVm.dispatchAction(ExchangeAction.RefreshData)
            }
            is EpisodeEffect.BrowseRecommendations -> {
                // In error the browse request becomes a back navigation; otherwise the counter
                // wakes the scroll effect above.
                if (state.isError) onBack() else showRecommendationsWhenLoadFinished++
            }
            else -> Unit
        }
    }
    // Posting a comment makes the episode model refresh its comment count.
    commentVm.collectSideEffects { effect ->
        when (effect) {
            is CommentEffect.ShowMessage -> fullscreenCenteredToaster.show(effect.message)
            is CommentEffect.CopyToClipboard -> clipboardManager.setText(AnnotatedString(effect.text))
            is CommentEffect.CommentPosted -> model(EpisodeAction.RefreshCommentCount)
            else -> Unit
        }
    }
    // A submitted review makes the episode model refresh its review.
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
    // By position: visibility, message, cancel, confirm. It shows whenever a delete is pending.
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
    // Confirm hides the prompt, then leaves fullscreen before opening the task center. The last
    // argument is the confirm label.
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
    // The skin picked in the send panel, for the purchase host to offer when it is locked. Plain
    // remembered state, so it resets when the screen is recreated.
    val selectedSkinLabel = remember { mutableStateOf<DanmakuSkinOption?>(null) }
    // Rebuilt only when the options list changes; null or empty options give no panel. A pick is
    // written to the plain remembered state above.
    val danmakuSkinPanel =
        remember(sendSkinOptionsNow) {
            sendSkinOptionsNow
                ?.takeIf { it.isNotEmpty() }
                ?.let { skins ->
                    DanmakuSendSkinPanel(skins) { skin ->
                        selectedSkinLabel.value = skin
                    }
                }
        }

    val downloadToastAppIcon = rememberInstalledAppIcon(context)
    // One dismiss source, shared by the local and the body, so outside taps and the menu use the
    // same object.
    val outsideDanmakuMenuDismissSource = remember { DanmakuMenuOutsideDismiss() }

    // Descendants get the centered toaster in place of the app's, along with the player tips, the
    // login action, the brand icon, the emote set and the skin panel. The playing flag for the
    // wave animation combines playing, picture-in-picture, full mode and being RESUMED.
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
        // Rendered with renderedScreenMode, which holds WideFull during a fullscreen exit even if
        // the model's mode has changed.
        EpisodeScreenContent(
            model = model,
            onNavigateToTaskCenter = navigateToTaskCenter,
            runOutsideFullscreen = runOutsideFullscreen,
            navigator = appNavigator,
            screenMode = renderedScreenMode,
            isLayoutInPictureInPicture = isLayoutInPictureInPicture,
            contentKey = contentKey,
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
            onNavigateToFeedback = openFeedback,
            onBack = onBackPressed,
            castEntryHint = castEntryHint,
            danmakuMenuOutsideDismiss = outsideDanmakuMenuDismissSource,
            entryCoverUrl = coverUrl,
            showExchangeBottomSheet = showExchangeBottomSheet,
            showExchangeSideSheet = showExchangeSideSheet,
            isExchangeSheetVisible = exchangeSheetVisibleState,
            onExchangeSheetVisibleChange = { isExchangeSheetVisible = it },
            preferredExchangeLevelId = preferredExchangeLevelIdState,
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
            onDownload = openDownload,
            onTagRoute = onTagRoute,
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

private fun fullscreenRequestTick(state: MutableIntState): Int {
    return state.intValue
}

private fun setFullscreenRequestTick(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun canRequestFullscreen(predicate: State<(Boolean) -> Boolean>, wide: Boolean): Boolean {
    return predicate.value(wide)
}

private fun requestFullscreen(viewModel: EpisodeViewModel, wide: Boolean) {
    viewModel.invoke(EpisodeAction.SetFullscreen(wide, true))
}

private fun bumpFullscreenRequestTick(state: MutableIntState) {
    setFullscreenRequestTick(state, fullscreenRequestTick(state) + 1)
}

/**
 * Entering asks the requester with the current wide flag. Leaving cancels the queue, then sends
 * SetFullscreen with the wide flag and false.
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

private fun resetFullscreenPrompt(flagState: MutableState<Boolean>, textState: MutableState<String?>) {
    setFullscreenPromptFlag(flagState, false)
    setFullscreenPromptText(textState, null)
}

private fun invokeUnlessBlocked(blocked: Boolean, action: () -> Unit) {
    if (!blocked) {
        action()
    }
}

/**
 * Runs through the gate. Inside, the report's visible and submitting flags are read at that moment
 * and handed to handleEpisodeBack; locked fills its exchange-dismissible slot.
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

private fun confirmDeleteComment(commentId: String?, viewModel: CommentViewModel) {
    if (commentId != null) {
        viewModel.dispatchAction(CommentAction.DeleteComment(commentId))
    }
}

private fun dismissDialog(state: MutableState<Boolean>) {
    writeBooleanFlag(state, false)
}

private fun dismissDialogThen(action: () -> Unit, state: MutableState<Boolean>) {
    writeBooleanFlag(state, false)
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
 * The page below the host: the skin purchase host, then the video host with the page body, which
 * lays out the player and the page for [screenMode].
 */
@Composable
private fun EpisodeScreenContent(
    model: EpisodeViewModel,
    onNavigateToTaskCenter: () -> Unit,
    runOutsideFullscreen: (() -> Unit) -> Unit,
    navigator: MyukoNavigator,
    screenMode: ScreenMode,
    isLayoutInPictureInPicture: Boolean,
    contentKey: String?,
    danmakuSkinOptions: List<DanmakuSkinOption>?,
    selectedSkinLabel: MutableState<DanmakuSkinOption?>,
    activePlayer: MediampPlayer,
    state: EpisodeState,
    danmakuController: DanmakuInputPlaybackController,
    openDanmakuInput: (() -> Unit) -> Unit,
    playbackPauseController: PlaybackPauseController,
    castOccupancy: CastOccupancy?,
    seasonsHost: EpisodeSeasonsHost,
    routePreview: EpisodeRoutePreview?,
    exchangeInteractionMode: State<PlayerInteractionMode>,
    fastSkipLockState: PlayerFastSkipLockState,
    coverUrl: String?,
    onFullscreenRequest: (Boolean) -> Unit,
    requestFullscreen: (Boolean) -> Unit,
    onNavigateToFeedback: () -> Unit,
    onBack: () -> Unit,
    castEntryHint: Boolean,
    danmakuMenuOutsideDismiss: DanmakuMenuOutsideDismiss,
    entryCoverUrl: String?,
    showExchangeBottomSheet: Boolean,
    showExchangeSideSheet: Boolean,
    isExchangeSheetVisible: MutableState<Boolean>,
    onExchangeSheetVisibleChange: (Boolean) -> Unit,
    preferredExchangeLevelId: MutableState<String?>,
    exchangeVm: ExchangeViewModel,
    enterPlaceholderDanmakuEnabled: Boolean,
    episodeContentState: EpisodeContentState,
    availablePlayerCodes: List<String>,
    videoId: String,
    isNetworkOnline: Boolean,
    bannerDecisionCache: WatchAdVipBannerDecisionCache?,
    commentVm: CommentViewModel,
    reviewVm: ReviewViewModel,
    isWideViewport: Boolean,
    onAnimeRouteClick: (String) -> Unit,
    onDownload: (Long, String) -> Unit,
    onTagRoute: (String, String) -> Unit,
    enteredFromFullscreenExit: Boolean,
    isLandscapeExchangeVisible: Boolean,
    onExchangeDismissRequest: () -> Unit,
    fallbackAspectRatio: Float?,
    aspectRatioMode: AspectRatioMode,
    commentState: CommentState,
    reviewState: ReviewState,
    targetEpisode: Int?,
    episodeSwitchCoverHeld: Boolean,
    loginState: LoginState?,
    preRollGateActive: Boolean,
    introSkipSeekingTag: String?,
    prefetchWarmGatedTag: String?,
    exchangeState: ExchangeState,
    castSnapshot: CastSessionSnapshot,
) {
    // The page body keeps its player content across recompositions and reads these through State,
    // so it always sees the latest values.
    val episodeState = rememberUpdatedState(state)
    // The cast hint travels as State for the same reason, so the body sees current values.
    val castEntryHintState = rememberUpdatedState(castEntryHint)
    RenderModeSwitchFailedTipEffect(model.playerTips)
    RenderModePromptTipEffect(model.playerTips)
    // The purchase host is composed only while skin options exist. Its arguments by position: the
    // selected option, clear selection, task center, skin store entry, member guide for benefit
    // levels, purchase.
    if (!danmakuSkinOptions.isNullOrEmpty()) {
        val selectedOption = selectedSkinOptionOf(selectedSkinLabel)
        // A function reference remembered per model, so the purchase lambda keeps the same
        // identity across recompositions.
        val purchaseSkin = remember(model) { model::purchaseDanmakuSkin }
        DanmakuSkinPurchaseHost(
            selectedOption,
            remember { { setSelectedSkinOption(selectedSkinLabel, null) } },
            onNavigateToTaskCenter,
            remember(runOutsideFullscreen, navigator) {
                {
                    // The skin store opens only while its entry is enabled; otherwise the tap does
                    // nothing.
                    if (skinStoreEntryEnabled()) {
                        // Navigation is handed to runOutsideFullscreen rather than called on the
                        // navigator directly.
                        runOutsideFullscreen { navigator.navigateToSkinStore(danmakuSkinStoreRouter()) }
                    }
                }
            },
            remember(model) {
                { levelIds: List<String> -> model.invoke(EpisodeAction.OpenMemberGuideForBenefit(levelIds)) }
            },
            purchaseSkin,
        )
    }
    val relayPlayers by model.qualityRelayPlayers.collectAsStateWithLifecycle()
    val bindHostMount by model.bindHostMountState.collectAsStateWithLifecycle()
    val mountedPlayers = bindHostMount.players
    val generation = bindHostMount.generation
    // Each new mount generation is reported to the model once.
    LaunchedEffect(generation) {
        model.onBindHostMounted(generation)
    }
    // Relay players first, then any players mounted by the bind host
    val hostPlayers = remember(relayPlayers, mountedPlayers) {
        // Example: relay [A, B] and mounted [B, C] give [A, B, C]. With nothing mounted, the relay
        // list is used as it is, without a distinct pass.
        if (mountedPlayers.isEmpty()) relayPlayers else (relayPlayers + mountedPlayers).distinct()
    }
    val sharedMoveAnimated = rememberEpisodeSharedMoveAnimated()
    LaunchedEffect(screenMode, sharedMoveAnimated) {
    }
    // Third argument: a rendered WideFull wins; otherwise the model's own mode is passed, not the
    // rendered one.
    EpisodeVideoHost(
        activePlayer,
        screenMode,
        if (screenMode == ScreenMode.WideFull) screenMode else state.screenMode,
        isLayoutInPictureInPicture,
        hostPlayers,
        rememberEpisodeBackdropVisibility(contentKey),
        rememberEpisodeContainerTransforming(contentKey),
        rememberSurfaceFreezeEnabled(),
        sharedMoveAnimated,
    ) {
        EpisodeScreenBody(
            danmakuController,
            openDanmakuInput,
            isLayoutInPictureInPicture,
            playbackPauseController,
            model,
            castOccupancy,
            seasonsHost,
            routePreview,
            exchangeInteractionMode,
            fastSkipLockState,
            coverUrl,
            onFullscreenRequest,
            requestFullscreen,
            onNavigateToFeedback,
            onBack,
            episodeState,
            castEntryHintState,
            danmakuMenuOutsideDismiss,
            entryCoverUrl,
            screenMode,
            showExchangeBottomSheet,
            showExchangeSideSheet,
            isExchangeSheetVisible,
            preferredExchangeLevelId,
            onNavigateToTaskCenter,
            exchangeVm,
            enterPlaceholderDanmakuEnabled,
            episodeContentState,
            availablePlayerCodes,
            videoId,
            isNetworkOnline,
            bannerDecisionCache,
            commentVm,
            reviewVm,
            isWideViewport,
            onAnimeRouteClick,
            onDownload,
            runOutsideFullscreen,
            onTagRoute,
            enteredFromFullscreenExit,
            isLandscapeExchangeVisible,
            onExchangeDismissRequest,
            fallbackAspectRatio,
            aspectRatioMode,
            commentState,
            reviewState,
            activePlayer,
            targetEpisode,
            episodeSwitchCoverHeld,
            loginState,
            preRollGateActive,
            introSkipSeekingTag,
            prefetchWarmGatedTag,
            exchangeState,
            castSnapshot,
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
    episodeRoutePreview: EpisodeRoutePreview?,
    interactionMode: State<PlayerInteractionMode>,
    fastSkipLockState: PlayerFastSkipLockState,
    coverUrl: String?,
    onFullscreenChange: (Boolean) -> Unit,
    requestFullscreen: (Boolean) -> Unit,
    onNavigateToFeedback: () -> Unit,
    onBack: () -> Unit,
    episodeState: State<EpisodeState>,
    castEntryHintState: State<Boolean>,
    menuOutsideDismiss: DanmakuMenuOutsideDismiss,
    entryCoverUrl: String?,
    mode: ScreenMode,
    showExchangeBottomSheet: Boolean,
    showExchangeSideSheet: Boolean,
    isExchangeSheetVisible: MutableState<Boolean>,
    preferredExchangeLevelId: MutableState<String?>,
    onNavigateToTaskCenter: () -> Unit,
    exchangeViewModel: ExchangeViewModel,
    danmakuEnabled: Boolean,
    contentState: EpisodeContentState,
    playerCodes: List<Any?>,
    videoId: String,
    isNetworkOnline: Boolean,
    vipBannerDecisionCache: WatchAdVipBannerDecisionCache?,
    commentViewModel: CommentViewModel,
    reviewViewModel: ReviewViewModel,
    isWideViewport: Boolean,
    onNavigateToVideo: (String) -> Unit,
    onDownload: (Long, String) -> Unit,
    runOutsideFullscreen: (() -> Unit) -> Unit,
    onTagRoute: (String, String) -> Unit,
    enteredFromFullscreenExit: Boolean,
    isLandscapeExchangeVisible: Boolean,
    onExchangeDismissRequest: () -> Unit,
    fallbackAspectRatio: Float?,
    aspectRatioMode: AspectRatioMode,
    commentState: CommentState,
    reviewState: ReviewState,
    player: MediampPlayer,
    targetEpisode: Int?,
    episodeSwitchCoverHeld: Boolean,
    loginState: LoginState?,
    preRollGateActive: Boolean,
    introSkipSeekingTag: String?,
    prefetchWarmGatedTag: String?,
    exchangeState: ExchangeState,
    castSnapshot: CastSessionSnapshot,
) {
    // Updated on every composition, so the movable player, built once, reads the current
    // controller, toggle, picture-in-picture flag and back action.
    val danmakuControllerHolder = rememberUpdatedState(danmakuInputController)
    val toggleDanmakuInputHolder = rememberUpdatedState(toggleDanmakuInput)
    val fullscreenHolder = rememberUpdatedState(fullscreen)
    val onBackHolder = rememberUpdatedState(onBack)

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
                    coverUrl = coverUrl,
                    fullscreen = fullscreenHolder.value,
                    onFullscreenChange = onFullscreenChange,
                    requestFullscreen = requestFullscreen,
                    onNavigateToFeedback = onNavigateToFeedback,
                    onRetry = { onBackHolder.value() },
                    episodeState = episodeState,
                    latestDanmakuController = danmakuControllerHolder,
                    latestToggleDanmakuInput = toggleDanmakuInputHolder,
                    modifier = playerModifier,
                )
            }
        }

    // When the flag is set (the caller passes the layout-in-picture-in-picture flag) only the
    // player is drawn, filling the box. Because playerContent is movable, the player keeps its
    // state when it moves between this box and the overlay layout.
    if (fullscreen) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            playerContent(Modifier.fillMaxSize())
        }
        return
    }

    // The casting badge local is true whenever a cast occupancy exists.
    CompositionLocalProvider(
        LocalPlaybackPauseController provides playbackPauseController,
        LocalSleepTimerController provides shellViewModel.sleepTimer,
        LocalCastEntryHint provides castEntryHintVisible(castEntryHintState),
        LocalCastingBadgeInNavBar provides (castOccupancy != null),
        LocalEpisodeSeasons provides episodeSeasons,
        LocalEpisodeRoutePreview provides episodeRoutePreview,
    ) {
        EpisodeScreenOverlayContent(
            menuOutsideDismiss,
            entryCoverUrl,
            castOccupancy,
            mode,
            shellViewModel,
            showExchangeBottomSheet,
            showExchangeSideSheet,
            isExchangeSheetVisible,
            preferredExchangeLevelId,
            onNavigateToTaskCenter,
            exchangeViewModel,
            danmakuEnabled,
            contentState,
            playerCodes,
            videoId,
            danmakuInputController,
            fastSkipLockState,
            coverUrl,
            isNetworkOnline,
            vipBannerDecisionCache,
            commentViewModel,
            reviewViewModel,
            onBack,
            episodeState,
            isWideViewport,
            requestFullscreen,
            onNavigateToVideo,
            onDownload,
            onNavigateToFeedback,
            toggleDanmakuInput,
            runOutsideFullscreen,
            onTagRoute,
            enteredFromFullscreenExit,
            isLandscapeExchangeVisible,
            onExchangeDismissRequest,
            fallbackAspectRatio,
            aspectRatioMode,
            playerContent,
            commentState,
            reviewState,
            player,
            targetEpisode,
            episodeSwitchCoverHeld,
            loginState,
            preRollGateActive,
            introSkipSeekingTag,
            prefetchWarmGatedTag,
            exchangeState,
            castSnapshot,
        )
    }
}

private fun danmakuControllerState(state: State<DanmakuInputPlaybackController>): DanmakuInputPlaybackController = state.value

private fun toggleDanmakuInputState(state: State<(() -> Unit) -> Unit>): (() -> Unit) -> Unit = state.value

/**
 * Every episodeStateOf read subscribes this scope, so any state change recomposes the player
 * wrapper, even though the movable content around it was built once.
 */
@Composable
private fun EpisodePlayerSection(
    viewModel: EpisodeViewModel,
    interactionMode: State<PlayerInteractionMode>,
    fastSkipLockState: PlayerFastSkipLockState,
    coverUrl: String?,
    fullscreen: Boolean,
    onFullscreenChange: (Boolean) -> Unit,
    requestFullscreen: (Boolean) -> Unit,
    onNavigateToFeedback: () -> Unit,
    onRetry: () -> Unit,
    episodeState: State<EpisodeState>,
    latestDanmakuController: State<DanmakuInputPlaybackController>,
    latestToggleDanmakuInput: State<(() -> Unit) -> Unit>,
    modifier: Modifier,
) {
    // The active player is collected here, not taken from the caller, so the movable content
    // follows player switches.
    val active by viewModel.activePlayer.collectAsStateWithLifecycle()
    // The quality list comes from the current playback's menu options, and the guarded select is
    // built from it.
    val qualities = menuQualityOptions(episodeStateOf(episodeState).playback).map { it.quality }
    val onSelectQuality = rememberGuardedQualitySelect(qualities) { viewModel(EpisodeAction.SelectQuality(it)) }
    MovablePlayerWrapper(
        modifier,
        active,
        danmakuControllerState(latestDanmakuController),
        toggleDanmakuInputState(latestToggleDanmakuInput),
        fastSkipLockState,
        coverUrl,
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
            // The speed tip shows after the speed action has been sent.
            viewModel.playerTips.showSpeedChanged(speed)
        },
        episodeStateOf(episodeState).danmakuReport,
        { action -> viewModel(action) },
        onRetry = onRetry,
        // Alone on the page (picture-in-picture) the player takes no touches.
        interactionLocked = fullscreen,
        interactionMode = interactionMode.value,
        onTrialAction = { action -> viewModel(action) },
    )
}

/**
 * Layers in drawing order: the mode layout under the entry-cover local, the casting-on-TV overlay,
 * the cast recovery overlay, an optional entitlement unlock sheet and the exchange sheet. They
 * share one box whose outside taps dismiss the danmaku menu. Later children draw over earlier
 * ones.
 */
@Composable
private fun EpisodeScreenOverlayContent(
    dismissState: DanmakuMenuOutsideDismiss,
    entryCoverUrl: String?,
    castOccupancy: CastOccupancy?,
    mode: ScreenMode,
    model: EpisodeViewModel,
    showExchangeBottomSheet: Boolean,
    showExchangeSideSheet: Boolean,
    isExchangeSheetVisible: MutableState<Boolean>,
    preferredExchangeLevelId: MutableState<String?>,
    onNavigateToTaskCenter: () -> Unit,
    exchangeViewModel: ExchangeViewModel,
    danmakuEnabled: Boolean,
    contentState: EpisodeContentState,
    playerCodes: List<*>,
    videoId: String?,
    danmakuInputPlaybackController: DanmakuInputPlaybackController,
    fastSkipLock: PlayerFastSkipLockState,
    coverUrl: String?,
    isNetworkOnline: Boolean,
    watchAdVipBannerDecisionCache: WatchAdVipBannerDecisionCache?,
    commentViewModel: CommentViewModel,
    reviewViewModel: ReviewViewModel,
    onBack: () -> Unit,
    episodeState: State<EpisodeState>,
    isWideViewport: Boolean,
    requestFullscreen: (Boolean) -> Unit,
    onNavigateToVideo: (String) -> Unit,
    onDownload: (Long, String) -> Unit,
    onNavigateToFeedback: () -> Unit,
    openDanmakuInput: (() -> Unit) -> Unit,
    runOutsideFullscreen: (() -> Unit) -> Unit,
    onTagRoute: (String, String) -> Unit,
    enteredFromFullscreenExit: Boolean,
    isLandscapeExchangeVisible: Boolean,
    onExchangeDismissRequest: () -> Unit,
    fallbackAspectRatio: Float?,
    aspectRatioMode: AspectRatioMode,
    playerContent: @Composable (Modifier) -> Unit,
    commentState: CommentState,
    reviewState: ReviewState,
    player: MediampPlayer,
    switchTarget: Int?,
    switching: Boolean,
    loginState: LoginState?,
    preRollGateActive: Boolean,
    introSkipSeekingTag: String?,
    prefetchWarmGatedTag: String?,
    exchangeState: ExchangeState,
    castSessionSnapshot: CastSessionSnapshot,
) {
    Box(modifier = Modifier.fillMaxSize().danmakuMenuOutsideTapDismiss(dismissState), contentAlignment = Alignment.TopStart) {
        // The entry cover is only provided outside of full-screen mode
        CompositionLocalProvider(localEpisodeEntryCoverUrl provides if (!mode.isFull) entryCoverUrl else null) {
            EpisodeModeLayout(
                mode,
                danmakuEnabled,
                model,
                contentState,
                playerCodes,
                videoId,
                danmakuInputPlaybackController,
                fastSkipLock,
                coverUrl,
                isNetworkOnline,
                watchAdVipBannerDecisionCache,
                commentViewModel,
                reviewViewModel,
                onBack,
                episodeState,
                isWideViewport,
                requestFullscreen,
                onNavigateToVideo,
                onDownload,
                onNavigateToFeedback,
                openDanmakuInput,
                runOutsideFullscreen,
                onTagRoute,
                enteredFromFullscreenExit,
                onNavigateToTaskCenter,
                isLandscapeExchangeVisible,
                exchangeViewModel,
                onExchangeDismissRequest,
                fallbackAspectRatio,
                aspectRatioMode,
                playerContent,
                commentState,
                reviewState,
                player,
                switchTarget,
                switching,
                loginState,
                preRollGateActive,
                introSkipSeekingTag,
                prefetchWarmGatedTag,
                exchangeState,
            )
        }
        // Leaving from the TV overlay sends the cast recovery Leave action.
        CastingOnTvOverlay(occupancy = castOccupancy, mode = mode, onExitDetail = { dispatchCastRecoveryLeave(model) })
        CastRecoveryOverlay(
            state = castRecoveryOverlayStateOf(castSessionSnapshot),
            // Pick another TV, reconnect, back to the cast remote, give the session up.
            onSelectRemote = { dispatchCastRecoveryReselectDevice(model) },
            onRecoverCast = { dispatchCastRecoveryReconnect(model) },
            onOpenCast = { returnToCastRemote(model) },
            onIgnoreForSession = { dispatchCastRecoveryDisconnect(model) },
        )
        // Shown only while the snapshot carries an unlock notice. The ad option depends on the
        // requirement and on whether a rewarded ad is available, and the task center callback
        // fills exitTitle.
        castReconnectUnlockNoticeOrNull(castSessionSnapshot)?.let { requirement ->
            CastEntitlementUnlockSheet(
                requirement = requirement,
                canUseAd = castReconnectUnlockCanWatchAd(requirement = requirement, isAdAvailable = model.isCastRewardedAdAvailable()),
                unlockTitle = model::unlockCastReconnectWithVip,
                confirmAction = model::watchCastReconnectAd,
                cancelAction = model::dismissCastReconnectUnlock,
                exitTitle = onNavigateToTaskCenter,
            )
        }
        // The sheet shows while either flag is set: bottom=true and side=false gives true.
        val exchangeSheetVisible = showExchangeBottomSheet || showExchangeSideSheet
        // Recomputed from preferredExchangeLevelId on every composition of this block.
        val preferredLevelId = readStringState(preferredExchangeLevelId)
        // This lambda and the next capture the same two sheet states, so both act
        // on one shared sheet state.
        val closeSheet = { clearSheetState(isExchangeSheetVisible, preferredExchangeLevelId) }
        val closeSheetOnVipDismiss = { clearSheetState(isExchangeSheetVisible, preferredExchangeLevelId) }
        // Dismissing the sheet or exchanging in it both close the page's exchange presentation.
        ExchangeBottomSheet(
            visible = exchangeSheetVisible,
            preferredLevelId = preferredLevelId,
            onDismiss = closeSheet,
            onVipDismiss = closeSheetOnVipDismiss,
            onMembershipExchanged = closeSheet,
        )
    }
}

/**
 * Picks and draws the episode layout for the current screen mode. The narrow and wide normal
 * layouts and the short-drama vertical layout draw the player themselves; in landscape fullscreen
 * the page's movable player ([playerContent]) fills the screen, with the exchange panel over it
 * while [isLandscapeExchangeVisible].
 */
@Composable
private fun EpisodeModeLayout(
    mode: ScreenMode,
    danmakuEnabled: Boolean,
    viewModel: EpisodeViewModel,
    contentState: EpisodeContentState,
    playerCodes: List<*>,
    videoId: String?,
    danmakuController: DanmakuInputPlaybackController,
    fastSkipLockState: PlayerFastSkipLockState,
    coverUrl: String?,
    isNetworkOnline: Boolean,
    vipBannerCache: WatchAdVipBannerDecisionCache?,
    commentViewModel: CommentViewModel,
    reviewViewModel: ReviewViewModel,
    onBack: () -> Unit,
    episodeState: State<EpisodeState>,
    isWideViewport: Boolean,
    requestFullscreen: (Boolean) -> Unit,
    onNavigateToVideo: (String) -> Unit,
    onDownload: (Long, String) -> Unit,
    onNavigateToFeedback: () -> Unit,
    openDanmakuInput: (() -> Unit) -> Unit,
    runOutsideFullscreen: (() -> Unit) -> Unit,
    onTagRoute: (String, String) -> Unit,
    enteredFromFullscreenExit: Boolean,
    onNavigateToTaskCenter: () -> Unit,
    isLandscapeExchangeVisible: Boolean,
    exchangeViewModel: ExchangeViewModel,
    onExchangeDismissRequest: () -> Unit,
    fallbackAspectRatio: Float?,
    aspectRatioMode: AspectRatioMode,
    playerContent: @Composable (Modifier) -> Unit,
    commentState: CommentState,
    reviewState: ReviewState,
    player: MediampPlayer,
    switchTarget: Int?,
    switching: Boolean,
    loginState: LoginState?,
    preRollGateActive: Boolean,
    introSkipSeekingTag: String?,
    prefetchWarmGatedTag: String?,
    exchangeState: ExchangeState,
) {
    // Read from the local, so download guards use the centered toaster provided above.
    val toaster = LocalToaster.current
    // Each branch reads only the state it uses. Every mode other than the three listed falls
    // through to the landscape fullscreen layout.
    when (mode) {
        ScreenMode.NarrowNormal -> {
            val pEpisodeState = episodeState.value
            val pIsDanmakuOn = episodeState.value.isDanmakuOn
            // Gets the persisted-applied flag, the tab's own switch and the placeholder flag as
            // fallback; the resolved value drives the layout's danmaku.
            val pEffectiveDanmakuEnabled = resolveTabDanmakuEnabled(
                hasTabOverride = episodeState.value.danmaku.persistedApplied,
                tabDanmakuEnabled = episodeState.value.isDanmakuOn,
                fallbackDanmakuEnabled = danmakuEnabled
            )
            val pCurrentMembership = rememberCurrentMembership(enabled = true)
            // Arguments that are not strings are dropped from the player codes, and a missing
            // video id becomes empty. The diagnostic session key exists only while playback is
            // Playing.
            NarrowNormalLayout(
                state = pEpisodeState,
                contentState = contentState,
                commentState = commentState,
                reviewState = reviewState,
                playerCodes = playerCodes.filterIsInstance<String>(),
                videoId = videoId.orEmpty(),
                playerState = player,
                danmakuInputPlaybackController = danmakuController,
                fastSkipLockState = fastSkipLockState,
                isDanmakuEnabled = pEffectiveDanmakuEnabled,
                isDanmakuSwitchOn = pIsDanmakuOn,
                danmaku = episodeDanmakuBindingsOf(viewModel, pEpisodeState),
                showDanmakuInput = danmakuController.isInputVisible,
                showVipBanner = isNetworkOnline,
                sessionKey = (pEpisodeState.playback as? PlaybackState.Playing)?.toPlaybackDiagnosticSessionKey(),
                isPipEnabled = pEpisodeState.isPipSupported,
                membership = pCurrentMembership,
                isVipActive = isNetworkOnline,
                loginState = loginState,
                cache = vipBannerCache,
                onAction = { action -> dispatchEpisodeAction(viewModel, action) },
                onCommentAction = { action -> dispatchCommentAction(commentViewModel, action) },
                onReviewAction = { action -> dispatchReviewAction(reviewViewModel, action) },
                onBack = onBack,
                onPortraitFullscreen = { onPortraitFullscreenExit(requestFullscreen, isWideViewport, episodeState) },
                onLandscapeFullscreen = { onPortraitFullscreenEnter(requestFullscreen) },
                onStartPlayback = { dispatchPlayClicked(viewModel) },
                onNavigateToEpisode = onNavigateToVideo,
                onDownload = { id, playerCode ->
                    handlePlayerCodeSelection(episodeState, onDownload, toaster, runOutsideFullscreen, id, playerCode)
                },
                onNavigateToFeedback = onNavigateToFeedback,
                onDanmakuInputClick = openDanmakuInput,
                onWatchVipAd = { dispatchWatchVipAd(viewModel) },
                onVipExchangeClick = { dispatchOpenVipExchange(viewModel) },
                onTagClick = { tag -> onCategoryTagClick(episodeState, runOutsideFullscreen, onTagRoute, tag) },
            )
        }

        ScreenMode.WideNormal -> {
            val pEpisodeState = episodeState.value
            val pIsDanmakuOn = episodeState.value.isDanmakuOn
            val pEffectiveDanmakuEnabled = resolveTabDanmakuEnabled(
                hasTabOverride = episodeState.value.danmaku.persistedApplied,
                tabDanmakuEnabled = episodeState.value.isDanmakuOn,
                fallbackDanmakuEnabled = danmakuEnabled
            )
            val pCurrentMembership = rememberCurrentMembership(enabled = true)
            // The wide layout gets the same inputs, plus the title and the welfare route to the
            // task center.
            WideNormalLayout(
                state = pEpisodeState,
                contentState = contentState,
                commentState = commentState,
                reviewState = reviewState,
                playerCodes = playerCodes.filterIsInstance<String>(),
                videoId = videoId.orEmpty(),
                playerState = player,
                danmakuInputPlaybackController = danmakuController,
                fastSkipLockState = fastSkipLockState,
                isDanmakuEnabled = pEffectiveDanmakuEnabled,
                isDanmakuSwitchOn = pIsDanmakuOn,
                danmaku = episodeDanmakuBindingsOf(viewModel, pEpisodeState),
                isDanmakuInputVisible = danmakuController.isInputVisible,
                isPipSupported = pEpisodeState.isPipSupported,
                title = pEpisodeState.videoDetailData?.title,
                membership = pCurrentMembership,
                isShowVipBanner = isNetworkOnline,
                loginState = loginState,
                bannerDecisionCache = vipBannerCache,
                onWatchAdVipBannerClick = { dispatchWatchVipAd(viewModel) },
                onAction = { action -> dispatchEpisodeAction(viewModel, action) },
                onCommentAction = { action -> dispatchCommentAction(commentViewModel, action) },
                onReviewAction = { action -> dispatchReviewAction(reviewViewModel, action) },
                onBack = onBack,
                onPortraitFullscreen = { onPortraitFullscreenExit(requestFullscreen, isWideViewport, episodeState) },
                onLandscapeFullscreen = { onPortraitFullscreenEnter(requestFullscreen) },
                onStartPlayback = { dispatchPlayClicked(viewModel) },
                onNavigateToEpisode = onNavigateToVideo,
                onDownload = { id, playerCode ->
                    handlePlayerCodeSelection(episodeState, onDownload, toaster, runOutsideFullscreen, id, playerCode)
                },
                onNavigateToWelfare = onNavigateToTaskCenter,
                onNavigateToFeedback = onNavigateToFeedback,
                onDanmakuInputClick = openDanmakuInput,
                onVipExchangeClick = { dispatchOpenVipExchange(viewModel) },
                onTagClick = { tag -> onCategoryTagClick(episodeState, runOutsideFullscreen, onTagRoute, tag) },
            )
        }

        // This mode builds no tab-level danmaku flag. The layout gets the player pool and the
        // danmaku host lookup instead.
        ScreenMode.NarrowFull -> {
            val pEpisodeState = episodeState.value
            // Gets the player pool and the active player, and builds danmaku hosts itself through
            // getDanmakuHostState.
            ShortDramaVerticalLayout(
                playerPool = viewModel.playerPool,
                activePlayer = player,
                // The layout hands its first flag on as the danmaku layer's switch, the second as the input's.
                danmakuEnabled = pEpisodeState.isDanmakuOn,
                danmakuInputEnabled = pEpisodeState.isDanmakuOn,
                danmakuInputPlaybackController = danmakuController,
                onOpenInput = openDanmakuInput,
                fastSkipLockState = fastSkipLockState,
                videoTitle = pEpisodeState.videoDetailData?.title,
                episodeTitle = pEpisodeState.selection?.episodeName,
                state = pEpisodeState,
                commentState = commentState,
                onCommentAction = { action -> dispatchCommentAction(commentViewModel, action) },
                getDanmakuHostState = { episodeName, episodeNum -> viewModel.getDanmakuHostState(episodeName, episodeNum) },
                adPlayout = viewModel.danmakuAdPlayout,
                onAction = { action -> dispatchEpisodeAction(viewModel, action) },
                onBack = onBack,
                onEpisodeTagClick = { tag -> onCategoryTagClick(episodeState, runOutsideFullscreen, onTagRoute, tag) },
                onFullscreenClick = { onPortraitFullscreenExit(requestFullscreen, isWideViewport, episodeState) },
            )
        }

        else -> WideFullLayout(
            playerContent = playerContent,
            isExchangeVisible = isLandscapeExchangeVisible,
            onExchangeDismissRequest = onExchangeDismissRequest,
        )
    }
}

/** The danmaku of the episode [state] shows, bound to [viewModel]'s host and actions. */
@Composable
private fun episodeDanmakuBindingsOf(viewModel: EpisodeViewModel, state: EpisodeState): EpisodeDanmakuBindings =
    // With no selection the host state gets an empty name and episode 0.
    EpisodeDanmakuBindings(
        danmakuHostState = viewModel.getDanmakuHostState(
            episodeName = state.selection?.episodeName ?: "",
            episodeNum = state.selection?.episodeNum ?: 0
        ),
        visibleDanmaku = state.danmaku.visibleDanmakuListForUi,
        accountSession = state.danmaku.accountSession,
        onAction = { action -> viewModel(action) },
        danmakuLikeUiStates = state.danmaku.danmakuLikeUiStates,
        foldCountsById = state.danmaku.foldCountsByIdForUi,
        danmakuAdEpisode = state.danmaku.adEpisode,
        danmakuAdPlayout = viewModel.danmakuAdPlayout
    )

private fun dispatchEpisodeAction(model: EpisodeViewModel, action: EpisodeAction) {
    model.invoke(action)
}

private fun dispatchWatchVipAd(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.WatchVipAdClicked)
}

private fun dispatchReviewAction(model: ReviewViewModel, action: ReviewAction) {
    model.dispatchAction(action)
}

/**
 * Logs the mode at the time of the click, then asks to leave full mode through the requester, so
 * queuing rules apply.
 */
private fun onPortraitFullscreenExit(
    requestFullscreen: (Boolean) -> Unit,
    viewportWide: Boolean,
    state: State<out EpisodeState>,
) {
    episodePerfLogger.i {
        "event=portrait_fs_click mode=${episodeStateOf(state).screenMode} " +
            "viewportWide=$viewportWide"
    }
    requestFullscreen(false)
}

private fun onPortraitFullscreenEnter(requestFullscreen: (Boolean) -> Unit) {
    requestFullscreen(true)
}

private fun dispatchPlayClicked(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.PlayClicked)
}

private fun dispatchOpenVipExchange(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.OpenVipExchange)
}

private fun onCategoryTagClick(
    state: State<out EpisodeState>,
    runOutsideFullscreen: (() -> Unit) -> Unit,
    onTagRoute: (String, String) -> Unit,
    tagName: String,
) {
    // The click is dropped when there is no video detail, no category id, or the id does not pass
    // toPositiveCategoryIdOrNull; only a positive id reaches the callback. The notification is
    // handed to `runOutsideFullscreen` rather than called here, so that runner decides when it fires.
    (episodeStateOf(state)).videoDetailData?.categoryId?.toPositiveCategoryIdOrNull()?.let {
            categoryId ->
        runOutsideFullscreen {
            notifyCategoryTag(onTagRoute, categoryId, tagName)
        }
    }
}

private fun notifyCategoryTag(onTagRoute: (String, String) -> Unit, categoryId: String, tagName: String) {
    onTagRoute(categoryId, tagName)
}

private fun dispatchCommentAction(model: CommentViewModel, action: CommentAction) {
    model.dispatchAction(action)
}

/**
 * "3" gives onSelectLine(3, active code), with an empty code when none is active. Text that is not
 * a number, such as "x", is dropped.
 */
private fun onActivePlayerSelected(
    lineIndexText: String,
    onSelectLine: (Long, String) -> Unit,
    state: State<out EpisodeState>,
) {
    lineIndexText.toLongOrNull()?.let { lineIndex ->
        onSelectLine(lineIndex, (episodeStateOf(state)).activePlayerCode.orEmpty())
    }
}

private fun returnToCastRemote(model: EpisodeViewModel) {
    model.invoke(EpisodeAction.ReturnToCastRemote)
}

/**
 * Reconnect, Disconnect, ReselectDevice and Leave each map to an action through
 * episodeActionForCastRecoveryEvent before being sent.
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
 * Hides the sheet, then clears the preferred level id.
 */
private fun clearSheetState(sheetVisible: MutableState<Boolean>, sheetText: MutableState<String?>) {
    sheetVisible.setBooleanState(false)
    sheetText.setStringState(null)
}

private fun readBooleanFlag(state: State<Boolean>): Boolean {
    return state.value
}

private fun readCastSession(state: State<CastSessionSnapshot>): CastSessionSnapshot {
    return state.value
}

private fun readStringValue(state: State<String>): String {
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

private fun isFullScreenMode(model: EpisodeViewModel): Boolean {
    return model.state.value.screenMode.isFull
}

/**
 * Reads the player from the State at call time, so a reader built once always sees the current
 * player.
 */
private fun playbackStateOfPlayer(state: State<out MediampPlayer>): MediaPlaybackState {
    return playerOf(state).playbackStateWithStall()
}

private fun pausePlayer(state: State<out MediampPlayer>) {
    playerOf(state).pause()
}

/**
 * The input controller hears about the external pause before the persistent pause is applied.
 */
private fun onPlaybackPausedByUser(
    danmakuInputController: DanmakuInputPlaybackController,
    pauseController: PlaybackPauseController,
) {
    danmakuInputController.onPlaybackPausedExternally()
    pauseController.pausePersistently()
}

private fun showAudioFocusBusyToast(toaster: FullscreenCenteredToaster) {
    toaster.show("其他应用正在使用声音，暂时无法播放")
}

/**
 * Releases the controller's focus when the effect leaves.
 */
private fun createAudioFocusDisposable(
    controller: PlaybackAudioFocusController,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    return scope.onDispose {
        controller.release()
    }
}

private fun notifyCastingChanged(controller: PlaybackAudioFocusController, casting: Boolean) {
    controller.onCastingChanged(casting)
}

private fun readEpisodeKey(state: MutableState<EpisodeKey>): EpisodeKey {
    return state.value
}

private fun writeEpisodeKey(state: MutableState<EpisodeKey>, key: EpisodeKey) {
    state.value = key
}

private fun selectEpisode(
    key: EpisodeKey,
    controller: PlaybackAudioFocusController,
    state: MutableState<EpisodeKey>,
) {
    writeEpisodeKey(state, key)
    controller.onEpisodeChanged()
}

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

private fun createEmptyStringState(): MutableState<String> {
    return mutableStateOf("")
}

private fun readNonNullStringState(state: MutableState<String>): String {
    return state.value
}

private fun doNothing() {
}

private fun MutableState<String>.setNonNullStringState(value: String) {
    this.value = value
}

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Registers the open callback and sends only the returned token to the model, so the callback
 * stays with the coordinator.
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
 * Launches in the given scope, so the navigation is dropped if that scope is cancelled first.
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
    onNavigateToCast: (String, String, Boolean) -> Unit,
    sessionId: String,
    videoUrl: String,
    reselectDevice: Boolean,
) {
    onNavigateToCast(sessionId, videoUrl, reselectDevice)
}

private fun notifySessionStarted(
    runOutsideFullscreen: ((() -> Unit) -> Unit),
    onNavigateToCast: (String, String, Boolean) -> Unit,
    sessionId: String,
    videoUrl: String,
    reselectDevice: Boolean,
) {
    // The session callback is deferred through `runOutsideFullscreen`, which decides when it runs.
    // The arguments are captured as they are at this call.
    runOutsideFullscreen {
        invokeSessionCallback(onNavigateToCast, sessionId, videoUrl, reselectDevice)
    }
}

// 资源已下架或内容准备中时只提示，否则经 [runGuarded] 切换播放源。
private fun handlePlayerCodeSelection(
    state: State<EpisodeState>,
    onSelectPlayerCode: (Long, String) -> Unit,
    toaster: Toaster,
    runGuarded: (() -> Unit) -> Unit,
    episodeId: Long,
    playerCode: String,
) {
    // Removed is checked first: when a detail is both removed and preparing, only the removed
    // toast shows.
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
 * The state is read when called. The player's display name comes from the detail's map, or is the
 * code itself: code "c1" with no name gives "c1". A blank episode name or code is sent as null,
 * and the submit runs through the guard.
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
 * Binds the owner now and unbinds that same owner on dispose.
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
            // On ON_PAUSE only a paused-page report goes out, when one exists.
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

private fun onTogglePauseByUser(
    controller: DanmakuInputPlaybackController,
    playerState: State<MediampPlayer>,
    viewModel: EpisodeViewModel,
) {
    controller.onPlaybackToggledByUser()
    playerOf(playerState).togglePauseByUser("media_key", false) { action -> viewModel.invoke(action) }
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
    if (!viewModel.isProgressReportHeldByResumeSnap(action)) {
        viewModel.invoke(action)
    }
}

// 页面激活；再次激活时重新应用屏幕模式。
private fun DisposableEffectScope.activateScreen(
    viewModel: EpisodeViewModel,
    pendingReapplyState: MutableState<Boolean>,
): DisposableEffectResult {
    // Trace: first run sends active, finds no pending flag, then sets it. A later run of the
    // effect finds it set and sends ReapplyScreenMode after active.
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
 * Adds whether the context is in multi-window to the two flags before resolving.
 */
private fun slotLayoutSignal(
    context: Context,
    isWideWindow: Boolean,
    isTabletPlayerMode: Boolean,
): Boolean = resolveFullscreenWide(isTabletPlayerMode, context.isInMultiWindow(), isWideWindow)

/**
 * 系统导航栏控制：仅在全屏且 [navigationBarVisible] 为 false 时绘制到导航栏后方并使用深色外观。
 */
@Composable
fun EpisodeSystemNavigationEffect(
    screenMode: ScreenMode,
    navigationBarVisible: Boolean,
) {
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
    // Captured on the first composition, so later recompositions with other arguments do not
    // change what is logged.
    val firstVmDeferred = remember { vmDeferred }
    val firstInTransitionVm = remember { prewarmAwaitTimedOut && !vmDeferred }
    LaunchedEffect(Unit) {
        // Waits for the next frame, so the log follows the placeholder's first draw. sinceNavMs is
        // -1 when no router mark exists.
        withFrameMillis {}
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
 * Logger for the cast recovery overlay's state changes on this page.
 */
private val episodeCastOverlayLogger = Logger.withTag("CastOverlay.EpisodeScreen")


/** [VM早期] navStart：优先 **CompositionLocal** 中未过期的 TimeMark，否则 `recentMark`。 */
@Composable
private fun LogEnterVmEarly() {
    val navStart = LocalEpisodeEnterNavStart.current
    LaunchedEffect(Unit) {
        episodePerfLogger.i {
            // A mark older than EpisodePerfNavStartMaxAge is ignored in favour of the router's
            // recent mark.
            val mark = navStart?.takeIf { it.elapsedNow() <= EpisodePerfNavStartMaxAge }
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
    // The latest callback is used, so a lambda recreated on recomposition does not restart the
    // effect.
    val latestOnReapply by rememberUpdatedState(onReapply)
    val hidesSystemBars =
        screenMode == ScreenMode.WideFull &&
            !overlayOpen
    // currentStateFlow gives its current state at once, so a page already RESUMED reapplies
    // immediately. Every later return to RESUMED reapplies again, until the mode or the overlay
    // flag changes.
    LaunchedEffect(hidesSystemBars, lifecycle) {
        if (!hidesSystemBars) return@LaunchedEffect
        lifecycle.currentStateFlow.collect { state ->
            if (state == Lifecycle.State.RESUMED) latestOnReapply()
        }
    }
}

/** 收集投屏状态，并在恢复框状态变化时打诊断日志。 */
@Composable
fun StateFlow<CastSessionSnapshot>.collectEpisodeCastSnapshot(): State<CastSessionSnapshot> {
    // collectAsState does not follow the lifecycle, so the snapshot keeps updating while the page
    // is stopped.
    val state = collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val overlayKey = castSessionStateLogKey(castRecoveryOverlayStateOf(state.value))
    // Logs only when the overlay's log key changes, with the lifecycle state at that moment.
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
        // Examples: (true, _, _) gives Always; (false, true, false) gives Once; (false, true,
        // true) and (false, false, _) give Off.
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
    // Trace: exchange open and dismissible returns without doing anything; exchange open and not
    // dismissible dismisses the exchange; the danmaku report follows the same two rules; with
    // neither open, onPressBack runs. The exchange is always checked before the report.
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
    // Trace: "16:9" gives 1.777…; " 4 : 3 " gives 1.333… after trimming; "16:9:1" gives null
    // because it has three parts; "0:9" gives null; "a:9" gives null; null gives null.
    val parts = s?.split(':') ?: return null
    if (parts.size != 2) return null
    val w = parts[0].trim().toFloatOrNull() ?: return null
    val h = parts[1].trim().toFloatOrNull() ?: return null
    if (w <= 0f || h <= 0f) return null
    return w / h
}
