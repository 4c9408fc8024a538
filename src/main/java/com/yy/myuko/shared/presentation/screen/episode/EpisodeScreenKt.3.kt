package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuOutsideDismiss
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.shared.presentation.component.exchange.ExchangeViewModel
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentViewModel
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlaybackPauseController
import com.yy.myuko.shared.presentation.screen.episode.component.PlaybackPauseController
import com.yy.myuko.shared.presentation.screen.episode.component.rememberGuardedQualitySelect
import com.yy.myuko.shared.presentation.screen.episode.component.showSpeedChanged
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuBindings
import com.yy.myuko.shared.presentation.screen.episode.player.PlayerInteractionMode
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewViewModel
import com.yy.myuko.shared.presentation.screen.episode.season.EpisodeSeasonsHost
import com.yy.myuko.shared.presentation.screen.episode.season.LocalEpisodeSeasons
import com.yy.myuko.shared.presentation.screen.episode.sleeptimer.LocalSleepTimerController
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.danmakuLikeUiStates
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.foldCountsByIdForUi
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.visibleDanmakuListForUi
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeContentState
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeRoutePreview
import com.yy.myuko.shared.presentation.screen.episode.widget.LocalEpisodeRoutePreview
import com.yy.myuko.shared.presentation.screen.episode.widget.MovablePlayerWrapper
import org.tallator.mediamp.features.AspectRatioMode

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
    // These holders let the remembered player lambda read the newest controller and toggle
    // callback. Passing the plain parameters instead would freeze them at their first values.
    val danmakuControllerHolder = rememberUpdatedState(danmakuInputController)
    val toggleDanmakuInputHolder = rememberUpdatedState(toggleDanmakuInput)

    // Movable, so the player keeps its state when it moves between the full-size box and the overlay layout.
    val playerContent =
        remember {
            // Remembered without keys, so this lambda is built once and keeps the arguments from
            // the first composition. Anything that must stay current inside it has to arrive
            // through a State object, as episodeState, interactionMode and the two holders above
            // do.
            movableContentOf { playerModifier: Modifier ->
                EpisodePlayerSection(
                    viewModel = shellViewModel,
                    interactionMode = interactionMode,
                    fastSkipLockState = fastSkipLockState,
                    dismissKeyboardKey = dismissKeyboardKey,
                    fullscreen = fullscreen,
                    onFullscreenChange = onFullscreenChange,
                    onShowEpList = onShowEpList,
                    onLockDoubleTap = onLockDoubleTap,
                    onRetry = onRetry,
                    episodeState = episodeState,
                    latestDanmakuController = danmakuControllerHolder,
                    latestToggleDanmakuInput = toggleDanmakuInputHolder,
                    modifier = playerModifier,
                )
            }
        }

    if (fullscreen) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // This is the same playerContent instance that the overlay receives. Switching
            // fullscreen moves the player between the two layouts without recreating it.
            playerContent(Modifier.fillMaxSize())
        }
        // While fullscreen, the overlay and the CompositionLocals below are not composed at all.
        // Anything the player needs must come from its own arguments.
        return
    }

    // These locals are provided only for the overlay. With no castOccupancy, the nav-bar casting
    // badge is false.
    CompositionLocalProvider(
        LocalPlaybackPauseController provides playbackPauseController,
        LocalSleepTimerController provides shellViewModel.sleepTimer,
        LocalCastEntryHint provides castEntryHintVisible(castEntryHintState),
        LocalCastingBadgeInNavBar provides (castOccupancy != null),
        LocalEpisodeSeasons provides episodeSeasons,
        LocalEpisodeRoutePreview provides episodeRoutePreview,
    ) {
        // Arguments are positional, so their order must match the parameter list exactly. Swapping
        // two of the same type, such as the two MutableState<Boolean> values or any of the
        // State<*> values, still compiles.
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

/**
 * Reading .value here, during composition, subscribes EpisodePlayerSection to the holder. The
 * section then recomposes when a new controller is passed in.
 */
private fun danmakuControllerState(state: State<DanmakuInputPlaybackController>): DanmakuInputPlaybackController = state.value

/**
 * Same as above, for the toggle callback.
 */
private fun toggleDanmakuInputState(state: State<(() -> Unit) -> Unit>): (() -> Unit) -> Unit = state.value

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
    // Collection pauses while the lifecycle is below STARTED, and resumes with the latest value.
    val active by viewModel.activePlayer.collectAsStateWithLifecycle()
    // The quality list is rebuilt from the current playback state on every recomposition.
    val qualities = menuQualityOptions(episodeStateOf(episodeState).playback).map { it.quality }
    val onSelectQuality = rememberGuardedQualitySelect(qualities) { viewModel(EpisodeAction.SelectQuality(it)) }
    // Positional arguments again, so the order is significant. When no episode is selected, the
    // danmaku host state is requested with an empty name and episode number 0.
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
            // The speed action is dispatched first, then the tip shows the same requested speed
            // value.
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
