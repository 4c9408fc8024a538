/*
 * Builds the landscape episode player screen: it reads EpisodeViewModel state and the
 * MediampPlayer's playback flows and features, derives which center overlay, covers and loading
 * indicators should show, and hands the results to the content slots of VideoScaffold. Several
 * holders are created once here and shared across slots, including the side-sheet controller, the
 * PiP source rect, the vertical content offset, the sleep-timer and blocked-words flags and the
 * render-mode state. The overlay decision follows a fixed priority, and the cover layers are
 * derived from it. PiP auto-enter settings are pushed to the view model only when the enabled
 * flag, aspect ratio or settled source rect actually change. Danmaku-report navigation waits until
 * the side-sheet host reports that it has been composed.
 */
package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.system.LocalContext
import com.yy.myuko.core.system.LocalPlatform
import com.yy.myuko.core.ui.foundation.effect.blurEffect
import com.yy.myuko.core.ui.foundation.effect.cursorVisibility
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.layout.Zero
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.feature.videoplayer.VideoPreviewSheet
import com.yy.myuko.feature.videoplayer.data.DownloadSpeed
import com.yy.myuko.feature.videoplayer.data.isPlayingOrStalled
import com.yy.myuko.feature.videoplayer.data.playingOrStalledFlow
import com.yy.myuko.feature.videoplayer.player.RenderModeStore
import com.yy.myuko.feature.videoplayer.ui.CarriedFrameCover
import com.yy.myuko.feature.videoplayer.ui.NoOpPlaybackSpeedController
import com.yy.myuko.feature.videoplayer.ui.PlaybackSpeedControllerState
import com.yy.myuko.feature.videoplayer.ui.PlayerControllerState
import com.yy.myuko.feature.videoplayer.ui.VideoScaffold
import com.yy.myuko.feature.videoplayer.ui.gesture.GestureFamily
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.feature.videoplayer.ui.gesture.mouseFamily
import com.yy.myuko.feature.videoplayer.ui.gesture.rememberGestureIndicatorState
import com.yy.myuko.feature.videoplayer.ui.gesture.rememberPlayerFastSkipState
import com.yy.myuko.feature.videoplayer.ui.pip.PipAspectRatio
import com.yy.myuko.feature.videoplayer.ui.progress.ProgressSeekCommit
import com.yy.myuko.feature.videoplayer.ui.progress.rememberMediaProgressSliderState
import com.yy.myuko.feature.videoplayer.ui.sheet.VideoSideSheetScope
import com.yy.myuko.feature.videoplayer.ui.sheet.currentPageNameAsState
import com.yy.myuko.feature.videoplayer.ui.sheet.hasPageAsState
import com.yy.myuko.feature.videoplayer.ui.sheet.rememberVideoSideSheetsController
import com.yy.myuko.shared.domain.playback.model.PlaybackMembershipRequirement
import com.yy.myuko.shared.presentation.membership.rememberRequiredMembershipLevel
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ReportEpisodeModalLayerVisibility
import com.yy.myuko.shared.presentation.screen.episode.canSwitchSource
import com.yy.myuko.shared.presentation.screen.episode.currentCatalog
import com.yy.myuko.shared.presentation.screen.episode.isOfflineWait
import com.yy.myuko.shared.presentation.screen.episode.overlayMessage
import com.yy.myuko.shared.presentation.screen.episode.progressPositionOverrideMsOrNull
import com.yy.myuko.shared.presentation.screen.episode.selection
import com.yy.myuko.shared.presentation.screen.episode.videoDetailData
import com.yy.myuko.shared.presentation.screen.episode.component.CenterOverlayState
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlayerLoginAction
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlayerTipController
import com.yy.myuko.shared.presentation.screen.episode.component.PinControllerWhileBlockedEffect
import com.yy.myuko.shared.presentation.screen.episode.component.SleepTimerPanels
import com.yy.myuko.shared.presentation.screen.episode.component.StartupLoadingTimingLog
import com.yy.myuko.shared.presentation.screen.episode.component.adGateCenterOverlayState
import com.yy.myuko.shared.presentation.screen.episode.component.blocksPlayback
import com.yy.myuko.shared.presentation.screen.episode.component.isPlayerLoadingOverlay
import com.yy.myuko.shared.presentation.screen.episode.component.playerGateCenterOverlayState
import com.yy.myuko.shared.presentation.screen.episode.component.rememberDanmakuInteractionAvailable
import com.yy.myuko.shared.presentation.screen.episode.component.rememberEpisodeFirstFrameShown
import com.yy.myuko.shared.presentation.screen.episode.component.rememberFirstFrameShownOnce
import com.yy.myuko.shared.presentation.screen.episode.component.rememberPlayerCoverLayers
import com.yy.myuko.shared.presentation.screen.episode.component.rememberPlayerLoadingVisibility
import com.yy.myuko.shared.presentation.screen.episode.component.rememberPlayerOnlyErrorOverlay
import com.yy.myuko.shared.presentation.screen.episode.component.rememberSlowStartHint
import com.yy.myuko.shared.presentation.screen.episode.component.rememberSwitchCoverHold
import com.yy.myuko.shared.presentation.screen.episode.component.switchCoverCenterOverlay
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.rememberDanmakuHiddenUnderCover
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeNameMockDebug
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import com.yy.myuko.shared.presentation.screen.episode.statemachine.pip.allowsAutoEnterPip
import com.yy.myuko.shared.presentation.screen.episode.widget.buildPlaySourcePanelItems
import com.yy.myuko.shared.presentation.screen.episode.widget.rememberEpisodeHandoverPending
import com.yy.myuko.shared.presentation.widget.dynamic.NoRenderEffectBlurDebug
import kotlinx.coroutines.flow.flowOf
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState as MediampPlaybackState
import org.openani.mediamp.compose.rememberMediampPlayer
import org.openani.mediamp.features.Buffering
import org.openani.mediamp.features.PlaybackSpeed
import org.openani.mediamp.features.VideoAspectRatio

/**
 * Blur radius applied to the video and danmaku layers through backdropBlurModifier whenever the
 * backdrop is blurred.
 */
private val FullscreenBlockedWordsBackdropBlurRadius: Dp = 5.dp

private val PlayerRetryTraceLogger: Logger = logger("PlayRetryTrace")

/**
 * Used only to warn when the side-sheet host has not been composed in time to handle a
 * danmaku-report navigation request.
 */
private val SideSheetsWaitLogger: Logger = logger("PlayerSideSheets")

/**
 * By default guardAction runs the given action directly, so callers pass a wrapper only when an
 * action must be gated. fastSkipSpeed, 2f by default, is the speed used by long-press fast skip
 * and only takes effect when the player exposes PlaybackSpeed. playbackState drives every overlay
 * decision below, and it starts as Idle(null) when not supplied.
 */
@Composable
fun PlayerContent(
    player: MediampPlayer = rememberMediampPlayer(),
    danmakuInputPlaybackController: DanmakuInputPlaybackController,
    guardAction: (() -> Unit) -> Unit = { it() },
    fastSkipLockState: PlayerFastSkipLockState,
    playerControllerState: PlayerControllerState = remember { PlayerControllerState() },
    modifier: Modifier = Modifier,
    gestureFamily: GestureFamily = LocalPlatform.current.mouseFamily,
    fastSkipSpeed: Float = 2f,
    gestureHostContent: @Composable () -> Unit = {},
    danmakuContent: @Composable () -> Unit = {},
    showDanmakuReport: Boolean = false,
    sideSheetContent: @Composable VideoSideSheetScope.() -> Unit = {},
    onModalLayerVisibleChange: (Boolean) -> Unit = {},
    compactMode: Boolean = false,
    expanded: Boolean = true,
    isInPiPMode: Boolean = false,
    onLockedChange: (Boolean) -> Unit = {},
    onToggleFullscreen: () -> Unit = {},
    onBackPressed: () -> Unit,
    onRetry: () -> Unit = {},
    onQualitySelected: (VideoQualityUi) -> Unit = {},
    onPlaybackSpeedChange: ((Float) -> Unit)? = null,
    progressOverlay: (@Composable BoxScope.() -> Unit)? = null,
    playbackState: PlaybackState = PlaybackState.Idle(null),
    interactionMode: PlayerInteractionMode = PlayerInteractionMode.Normal,
) {
    // The factory runs only when the owner has no EpisodeViewModel yet, so later recompositions
    // reuse the same instance and its state.
    val vm = viewModel<EpisodeViewModel> { EpisodeViewModel() }
    val episodeState by vm.stateCollectAsStateWithLifecycle()
    // Messages raised while checking danmaku availability are shown as toasts through the view
    // model.
    val danmakuInteractionAvailable = rememberDanmakuInteractionAvailable(episodeState, player) { message ->
        vm.showToast(message)
    }
    // Passed to the video layer so it can render differently in tooling previews.
    val inspectionMode = LocalInspectionMode.current

    // One controller instance is shared by the top bar, gesture layer, floating messages, bottom
    // controls and side sheets, so a page opened from one of them is seen by all the others.
    val sheetsController = rememberVideoSideSheetsController()
    val deferredUntilNextFrame = rememberDeferredUntilNextFrame()
    // Starts false and is handed to PlayerSideSheets. The danmaku-report effect below waits on
    // this flag before it navigates.
    val sideSheetsHostComposed = remember { mutableStateOf(false) }
    val hasPage by sheetsController.hasPageAsState()
    val currentPageName by sheetsController.currentPageNameAsState()
    // Shared between the gesture layer and the side sheets as a single visibility flag.
    val extraPanelVisible = remember { mutableStateOf(false) }

    val hoverInteractionSource = remember { MutableInteractionSource() }
    val isHovered by hoverInteractionSource.collectIsHoveredAsState()
    // The cursor is hidden only when the pointer hovers the player, no side-sheet page is open and
    // the bottom bar is hidden. For example, hovered with no page and the bar hidden gives false.
    // Moving the pointer away gives true. The remember is keyed on playerControllerState so a new
    // controller instance rebuilds the derivation.
    val cursorVisible by remember(playerControllerState) {
        derivedStateOf { !isHovered || hasPage || playerControllerState.visibility.bottomBar }
    }

    val scope = rememberCoroutineScope()
    // The speed controller is remembered per scope and player, so it reads the callback through
    // this holder to always reach the newest lambda instead of the one captured at creation.
    val latestOnPlaybackSpeedChange = rememberUpdatedState(onPlaybackSpeedChange)
    // Players without the PlaybackSpeed feature get a NoOp controller, so the bottom controls and
    // side sheets always receive a non-null state object.
    val speedControllerState = remember(scope, player) {
        val speed = player.features[PlaybackSpeed]
        if (speed != null) {
            PlaybackSpeedControllerState(speed, { true }, scope, { latestOnPlaybackSpeedChange.value })
        } else {
            PlaybackSpeedControllerState(
                NoOpPlaybackSpeedController,
                { true },
                scope,
                { latestOnPlaybackSpeedChange.value },
            )
        }
    }

    val gestureIndicatorState = rememberGestureIndicatorState()
    // When the player has no PlaybackSpeed feature, fastSkipState is null. Long-press fast skip is
    // then absent, and the progress-preview cancel below does nothing.
    val speed = player.features[PlaybackSpeed]
    val fastSkipState = if (speed == null) {
        null
    } else {
        // The long-press callback is tagged with the LongPress source. It takes the speed callback
        // current at this composition, and the resulting actions are forwarded to the view model.
        val onLongPressSpeedChange = playerSpeedChangeCallback(
            PlayerSpeedChangeSource.LongPress,
            latestOnPlaybackSpeedChange.value,
        ) { action: EpisodeAction -> vm.onAction(action) }
        // The trailing lambda reports whether the player is currently playing, read from its state
        // at call time rather than at composition.
        rememberPlayerFastSkipState(
            speed,
            gestureIndicatorState,
            scope,
            fastSkipLockState,
            fastSkipSpeed,
            onLongPressSpeedChange,
        ) { player.playbackState.value.isPlaying }
    }

    val activeEpisodeNum by vm.activeEpisodeNum.collectAsState()
    // Compares the selected episode number with the episode the view model reports as active. A
    // null selection is passed through as null.
    val episodeSwitchPending = isEpisodeSwitchPending(episodeState.selection?.episodeNum, activeEpisodeNum)
    val episodeSwitchCoverHeld by vm.episodeSwitchCoverHeld.collectAsState()

    // Starting to scrub the progress bar cancels any running fast skip, so the sped-up playback
    // does not continue underneath the preview.
    val onProgressPreview: (Long) -> Unit = { fastSkipState?.cancel() }
    // The commit is resolved by the view model together with the current playback state, the
    // player and the switch-pending flag, so a seek made during an episode switch can be handled
    // differently.
    val onProgressSeekCommit: (ProgressSeekCommit) -> Unit = { commit ->
        vm.onProgressSeekCommit(commit, playbackState, player, episodeSwitchPending)
    }
    // The slider also receives the override position derived from playbackState, which is null
    // when the state supplies none.
    val progressSliderState = rememberMediaProgressSliderState(
        player,
        onProgressPreview,
        onProgressSeekCommit,
        episodeSwitchPending,
        playbackState.progressPositionOverrideMsOrNull(),
    )

    val context = LocalContext.current
    val platform = LocalPlatform.current
    // Remembered without keys, so the platform, context and player from the first composition are
    // the ones evaluated.
    val pipSupportedState = remember { derivedStateOf { isPipSupported(platform, context, player) } }

    // Re-runs whenever PiP mode or the interaction mode changes. Entering PiP or the
    // exchange-embedded mode hides all controls. Leaving these modes does not show them again
    // here.
    LaunchedEffect(isInPiPMode, interactionMode) {
        if (isInPiPMode || interactionMode == PlayerInteractionMode.ExchangeEmbedded) {
            playerControllerState.toggleFullVisible(false)
        }
    }

    // Starts empty and is shared with the top bar, video layer and gesture layer, which feed the
    // rectangle used for PiP.
    val pipSourceRect = remember { mutableStateOf(Rect.Zero) }
    val pipAspectRatioState = rememberPipAspectRatio(episodeState.screenMode, pipSourceRect)
    val settledPipSourceRect = rememberSettledPipSourceRect { pipSourceRect.value }
    // Vertical content offset in pixels, written by the gesture layer. It is animated into a Dp
    // offset for the whole scaffold below.
    val contentOffsetPx = remember { mutableFloatStateOf(0f) }

    // Auto-enter counts as enabled only when the user prefers it and the current screen mode
    // allows it.
    val effectiveAutoEnterEnabled =
        episodeState.pip.autoEnterPreferred && episodeState.screenMode.allowsAutoEnterPip
    // These record what was last sent to the view model. The enabled value starts as null, so the
    // first emission never matches and is always sent.
    var syncedAutoEnterEnabled by remember { mutableStateOf<Boolean?>(null) }
    var syncedAutoEnterAspectRatio by remember { mutableStateOf<PipAspectRatio?>(null) }
    var syncedAutoEnterSourceRect by remember { mutableStateOf(Rect.Zero) }
    // Lets the long-running collector read the current screen mode without restarting the effect
    // each time the state changes.
    val latestEpisodeState by rememberUpdatedState(episodeState)
    // The effect restarts only when the enabled flag flips. While disabled, every emission is
    // (null, Rect.Zero), so aspect-ratio or rect changes produce identical pairs. Example: once
    // disabled, the first pair differs from the recorded values and is sent once. Every later pair
    // equals the recorded values and is dropped.
    LaunchedEffect(effectiveAutoEnterEnabled) {
        snapshotFlow {
            val aspectRatio = pipAspectRatioState.value
            val sourceRect = settledPipSourceRect.value
            aspectRatio.takeIf { effectiveAutoEnterEnabled } to
                (sourceRect.takeIf { effectiveAutoEnterEnabled } ?: Rect.Zero)
        }.collect { (aspectRatio, sourceRect) ->
            if (syncedAutoEnterEnabled == effectiveAutoEnterEnabled &&
                syncedAutoEnterAspectRatio == aspectRatio &&
                syncedAutoEnterSourceRect == sourceRect
            ) {
                // An unchanged triple is skipped, so the view model is not updated again for
                // identical values.
                return@collect
            }
            syncedAutoEnterEnabled = effectiveAutoEnterEnabled
            syncedAutoEnterAspectRatio = aspectRatio
            syncedAutoEnterSourceRect = sourceRect
            // The recorded values are updated before the call, so the next emission is compared
            // against what was just sent.
            vm.updateAutoEnterPip(latestEpisodeState.screenMode, effectiveAutoEnterEnabled, aspectRatio, sourceRect)
        }
    }

    // The pixel offset is converted to Dp with the current density and springs toward the target
    // with damping 0.75 and stiffness 200.
    val animatedOffset by animateDpAsState(
        with(LocalDensity.current) { contentOffsetPx.floatValue.toDp() },
        spring(0.75f, 200f),
    )
    // A 50dp gesture threshold is converted to pixels for this density. The 20dp edge width stays
    // in Dp. Both go to the gesture layer.
    val gestureThresholdPx = with(LocalDensity.current) { 50.dp.toPx() }
    val gestureEdgeWidth = 20.dp
    val landscapeState = remember { derivedStateOf { isLandscape(context) } }

    val playerState by player.playbackState.collectAsState()
    playerState.isPlaying
    // The flow is created once per player, not on every recomposition. Its initial value is read
    // synchronously from the player so the first frame does not start from a default.
    val playingOrStalled by remember(player) { player.playingOrStalledFlow() }
        .collectAsState(player.isPlayingOrStalled())
    val isPlayerError = playerState == MediampPlaybackState.ERROR

    // Buffering and download speed are optional player features. Missing ones fall back to
    // constant flows: false for buffering, and -1L, which also serves as the initial speed value.
    val buffering = remember(player) { player.features[Buffering] }
    val isBuffering by (buffering?.isBuffering ?: flowOf(false)).collectAsState(false)
    val downloadSpeed = remember(player) { player.features[DownloadSpeed] }
    val speedBpsState = (downloadSpeed?.speedBps ?: flowOf(-1L)).collectAsState(-1L)

    // Both gate overlays are derived from the playback state alone. The ad-gate value is used
    // below only as a null check, never as the overlay itself.
    val adGateOverlay = adGateCenterOverlayState(playbackState)
    val playerGateOverlay = playerGateCenterOverlayState(playbackState)
    val vipRequired = playbackState as? PlaybackState.Error.VipRequired
    // Always called, with Unknown as the requirement when the state is not VipRequired.
    val requiredLevel = rememberRequiredMembershipLevel(
        vipRequired?.membershipRequirement ?: PlaybackMembershipRequirement.Unknown,
    )

    // Only PAUSED, PLAYING, PAUSED_BUFFERING and FINISHED count as states in which the player
    // already has a frame to show. Every other state, including ERROR, does not.
    val hasRenderablePlayerState = playerState == MediampPlaybackState.PAUSED ||
        playerState == MediampPlaybackState.PLAYING ||
        playerState == MediampPlaybackState.PAUSED_BUFFERING ||
        playerState == MediampPlaybackState.FINISHED
    val isAccessPending = playbackState is PlaybackState.AccessPending
    // Gates (access / ad / preparing) while the player already holds a renderable state.
    val gatedWithPlayerReady = (isAccessPending ||
        playbackState is PlaybackState.AdPending ||
        playbackState is PlaybackState.Preparing) && hasRenderablePlayerState
    val isPlaybackPlaying = playbackState is PlaybackState.Playing
    // Identifies the playing episode by name and number. It is null for every state other than
    // Playing, and it keys the startup first-frame wait.
    val playingEpisodeKey = (playbackState as? PlaybackState.Playing)?.selection?.let {
        it.episodeName to it.episodeNum
    }
    val awaitingStartupFirstFrame =
        rememberAwaitingStartupFirstFrame(player, playingEpisodeKey, isPlaybackPlaying, playerState)
    val firstFrameRendered = rememberFirstFrameRendered(player)
    // Startup covers Playing plus the three gate states, so covers and loading logic stay active
    // while a gate sits in front of a prepared player.
    val inStartupPhase = isPlaybackPlaying ||
        playbackState is PlaybackState.Preparing ||
        isAccessPending ||
        playbackState is PlaybackState.AdPending
    val firstFrameShownOnce =
        rememberFirstFrameShownOnce(player, isPlaybackPlaying && firstFrameRendered)
    // True while in startup with no first frame ever shown, unless a gate sits over a player that
    // has already rendered. Example: AdPending with the player PAUSED and a frame rendered makes
    // the last term false, so nothing is awaited.
    val awaitingFirstPicture = inStartupPhase && !firstFrameShownOnce &&
        !(gatedWithPlayerReady && firstFrameRendered)
    // In the third argument && binds tighter than ||, so it reads as awaitingStartupFirstFrame ||
    // (awaitingFirstPicture && isStartupAwaitingPicture(...)).
    val rawLoadingOverlay = landscapePlayerWaitingOverlay(
        playbackState,
        isBuffering,
        awaitingStartupFirstFrame || awaitingFirstPicture &&
            isStartupAwaitingPicture(isPlaybackPlaying, playerState, firstFrameRendered),
        gatedWithPlayerReady,
        firstFrameRendered,
    )
    // Whether the loading indicator shows depends both on a raw overlay existing and on whether a
    // first picture is still awaited.
    val loadingVisible = rememberPlayerLoadingVisibility(rawLoadingOverlay != null, awaitingFirstPicture)
    // Keeps the most recent non-null raw loading overlay, starting as Buffering. When loading is
    // still visible but the raw overlay has become null, the fallback branches show this one.
    // Because it is updated from an effect, it lags composition by one frame.
    var lastLoadingOverlay by remember { mutableStateOf<CenterOverlayState>(CenterOverlayState.Buffering) }
    LaunchedEffect(rawLoadingOverlay) {
        if (rawLoadingOverlay != null) {
            lastLoadingOverlay = rawLoadingOverlay
        }
    }

    val playerOnlyErrorOverlay = rememberPlayerOnlyErrorOverlay(isPlayerError, episodeState.canSwitchSource)
    // The branches are checked in priority order: ad gate, player gate, VIP, playback error,
    // unavailable, any other error, player-only error, then loading. Example: an Unavailable state
    // combined with a player in ERROR shows Unavailable, because that branch comes before
    // isPlayerError.
    val centerOverlay = when {
        // During an ad gate the overlay is either Playing, when loading is hidden, or the loading
        // overlay.
        adGateOverlay != null -> if (!loadingVisible) {
            CenterOverlayState.Playing
        } else {
            rawLoadingOverlay ?: lastLoadingOverlay
        }
        playerGateOverlay != null -> playerGateOverlay
        vipRequired != null -> CenterOverlayState.VipRequired(requiredLevel)
        // The Playback and Unavailable subtypes must stay above the generic Error branch, because
        // that branch matches every Error.
        playbackState is PlaybackState.Error.Playback -> CenterOverlayState.PlaybackError(
            playbackState.overlayMessage,
            episodeState.canSwitchSource,
        )
        playbackState is PlaybackState.Error.Unavailable -> CenterOverlayState.Unavailable(playbackState.message)
        // lineBroken is true only for Source errors that report it. Other error subtypes pass
        // false.
        playbackState is PlaybackState.Error -> CenterOverlayState.SourceError(
            playbackState.overlayMessage,
            episodeState.canSwitchSource,
            lineBroken = (playbackState as? PlaybackState.Error.Source)?.lineBroken == true,
            offlineWait = playbackState.isOfflineWait,
        )
        isPlayerError -> playerOnlyErrorOverlay
        // A raw overlay that the visibility helper is hiding maps to Playing, not Paused. Paused
        // appears only when the player is neither playing nor stalled.
        !loadingVisible -> when {
            gatedWithPlayerReady && firstFrameRendered -> CenterOverlayState.Playing
            rawLoadingOverlay != null -> CenterOverlayState.Playing
            !playingOrStalled -> CenterOverlayState.Paused
            else -> CenterOverlayState.Playing
        }
        else -> rawLoadingOverlay ?: lastLoadingOverlay
    }
    // Logs startup loading timing under the "land" tag from the startup phase, whether the chosen
    // overlay is a loading one, and first-frame state.
    StartupLoadingTimingLog("land", inStartupPhase, isPlayerLoadingOverlay(centerOverlay), firstFrameShownOnce)

    // Keyed by the selected episode, unlike playingEpisodeKey which exists only in the Playing
    // state, so the slow-start hint follows the selection even before playback starts.
    val selectedEpisodeKey = episodeState.selection?.let { it.episodeName to it.episodeNum }
    val slowStartHint = rememberSlowStartHint(
        "land",
        inStartupPhase,
        rememberEpisodeFirstFrameShown(player, selectedEpisodeKey, isPlaybackPlaying && firstFrameRendered),
        centerOverlay,
        episodeState.canSwitchSource,
        selectedEpisodeKey,
    )

    // A player that has already rendered under a gate, or a carried frame still covering, counts
    // as having a picture for the startup cover decision.
    val startupCoverVisible = landscapeStartupCoverVisible(
        inStartupPhase,
        firstFrameShownOnce,
        gatedWithPlayerReady && firstFrameRendered || CarriedFrameCover.isCovering(player),
        centerOverlay.blocksPlayback,
    )
    // While an episode switch is pending the cover always shows. Afterwards it stays until the
    // view model's hold and the handover check allow its release.
    val switchCoverVisible = if (episodeSwitchPending) {
        true
    } else {
        !episodeSwitchCoverReleased(episodeSwitchCoverHeld, rememberEpisodeHandoverPending())
    }
    val coverLayers = rememberPlayerCoverLayers(firstFrameShownOnce, startupCoverVisible, switchCoverVisible)
    // The hold follows the selected episode number and is told whether loading is showing under
    // the switch cover.
    val switchCoverHold = rememberSwitchCoverHold(
        episodeState.selection?.episodeNum,
        coverLayers.switchCover,
        coverLayers.switchCover && loadingVisible,
    )
    // Only the switch layer is replaced by the hold's decision. The startup layer keeps the
    // computed value.
    val effectiveCoverLayers = coverLayers.copy(switchCover = switchCoverHold.coverShown)
    val startupCover = effectiveCoverLayers.startupCover
    val switchCoverOverlay = switchCoverCenterOverlay(centerOverlay, switchCoverHold, lastLoadingOverlay)
    // Danmaku is hidden while either cover shows, and the current playback position is passed in
    // at each composition.
    val danmakuHiddenUnderCover = rememberDanmakuHiddenUnderCover(
        startupCover || effectiveCoverLayers.switchCover,
        player.getCurrentPositionMillis(),
    )
    // Controls are pinned while the overlay blocks playback, but only in Normal mode, outside PiP
    // and with no side-sheet page open.
    PinControllerWhileBlockedEffect(
        playerControllerState,
        centerOverlay.blocksPlayback && !isInPiPMode &&
            interactionMode == PlayerInteractionMode.Normal && !hasPage,
    )

    val videoAspectRatio = player.features[VideoAspectRatio]
    // Both lookups are remembered per detail data and fall back to empty collections when no
    // detail data is loaded yet.
    val playerCodeToName = remember(episodeState.videoDetailData) {
        episodeState.videoDetailData?.playerCodeToName ?: emptyMap()
    }
    val tipController = LocalPlayerTipController.current
    val availablePlayerCodes = remember(episodeState.videoDetailData) {
        episodeState.videoDetailData?.availablePlayerCodes ?: emptyList()
    }
    // Rebuilt only when the catalog, the available codes or the code-to-name map change.
    val playSourceItems = remember(episodeState.currentCatalog, availablePlayerCodes, playerCodeToName) {
        buildPlaySourcePanelItems(episodeState.currentCatalog, availablePlayerCodes, playerCodeToName)
    }

    // The blocked-words flag uses plain remember and is lost when the activity is recreated. Both
    // sleep-timer flags use rememberSaveable and survive recreation.
    val blockedWordsVisible = remember { mutableStateOf(false) }
    val sleepTimerVisible = rememberSaveable { mutableStateOf(false) }
    val sleepTimerCustomVisible = rememberSaveable { mutableStateOf(false) }
    // Keyed on isInPiPMode because it is a plain parameter that derivedStateOf cannot track. The
    // page name and sleep-timer flags are snapshot reads that it does track.
    val overlayBlocked = remember(isInPiPMode) {
        derivedStateOf {
            isInPiPMode || currentPageName != null || sleepTimerVisible.value || sleepTimerCustomVisible.value
        }
    }

    // The debug flag skips the blur even when the helper reports that the backdrop should be
    // blurred.
    val backdropBlurModifier =
        if (isPlayerContentBackdropBlurred(blockedWordsVisible.value, showDanmakuReport, expanded) &&
            !NoRenderEffectBlurDebug.skipAllBlur
        ) {
            Modifier.blurEffect(FullscreenBlockedWordsBackdropBlurRadius)
        } else {
            Modifier
        }

    // Sending needs the player, presumably for the position, and the input controller, so one
    // callback is shared by the gesture layer, floating messages and bottom controls.
    val onSendDanmaku: (String) -> Unit = { text ->
        vm.sendDanmaku(text, player, danmakuInputPlaybackController)
    }
    // Any open side-sheet page, sleep-timer panel or visible danmaku input counts toward the
    // modal-layer report.
    ReportEpisodeModalLayerVisibility(
        isPlayerContentModalLayerVisible(
            hasPage || sleepTimerVisible.value || sleepTimerCustomVisible.value,
            danmakuInputPlaybackController.isInputVisible,
        ),
        onModalLayerVisibleChange,
    )

    // Runs on each change of showDanmakuReport and first waits for the side-sheet host flag. If
    // the wait fails, both opening and closing are skipped with a warning. Otherwise true
    // navigates to the report page and false closes the side sheet.
    LaunchedEffect(showDanmakuReport) {
        if (!awaitComposedOrTimeout(sideSheetsHostComposed)) {
            SideSheetsWaitLogger.w { "侧栏 NavHost 1s 内未组合，跳过弹幕举报导航 show=$showDanmakuReport" }
        } else if (showDanmakuReport) {
            sheetsController.navigateTo(VideoPreviewSheet.DanmakuReport)
        } else {
            sheetsController.closeSideSheet()
        }
    }

    // The video title gets a trailing space only when it exists. The episode name goes through the
    // debug mapping and falls back to the raw name when the mapping yields null. Example: "Foo"
    // and "Ep 3" give "Foo Ep 3". With no selection, the title is just the prefix.
    val videoTitlePrefix = episodeState.videoDetailData?.title?.let { "$it " } ?: ""
    val episodeName = episodeState.selection?.let {
        EpisodeNameMockDebug.apply(it.episodeName, it.episodeNum)
    } ?: episodeState.selection?.episodeName
    val title = videoTitlePrefix + episodeName.orEmpty()
    val loginAction = LocalPlayerLoginAction.current
    // Render-mode state comes from a shared store and is passed to both the top bar and the side
    // sheets.
    val renderModeState = RenderModeStore.state.collectAsState()

    // Children of the Box draw in order, so the tap catcher, input bar and sleep-timer panels all
    // sit above the scaffold.
    Box(modifier) {
        // The slots are passed by position, so their order must match VideoScaffold's parameter
        // list. The animated offset and the cursor rule apply to the whole scaffold.
        VideoScaffold(
            expanded,
            Modifier
                .hoverable(hoverInteractionSource)
                .cursorVisibility(cursorVisible)
                .fillMaxSize()
                .offset(y = animatedOffset),
            WindowInsets.Zero,
            false,
            playerControllerState,
            false,
            {
                PlayerTopBar(
                    title,
                    onBackPressed,
                    vm,
                    episodeState,
                    pipAspectRatioState,
                    sheetsController,
                    pipSourceRect,
                    renderModeState,
                )
            },
            {
                PlayerVideoLayer(
                    inspectionMode,
                    player,
                    backdropBlurModifier,
                    startupCover,
                    effectiveCoverLayers,
                    switchCoverHold,
                    pipSourceRect,
                    episodeState,
                )
            },
            {
                PlayerDanmakuLayer(
                    overlayBlocked,
                    danmakuHiddenUnderCover,
                    backdropBlurModifier,
                    deferredUntilNextFrame,
                    danmakuContent,
                )
            },
            {
                PlayerGestureLayer(
                    episodeSwitchPending,
                    player,
                    vm,
                    playerControllerState,
                    interactionMode,
                    fastSkipState,
                    gestureIndicatorState,
                    progressSliderState,
                    speedControllerState,
                    onSendDanmaku,
                    onLockedChange,
                    compactMode,
                    danmakuInteractionAvailable,
                    sheetsController,
                    gestureThresholdPx,
                    animatedOffset,
                    episodeState,
                    pipAspectRatioState,
                    pipSupportedState,
                    landscapeState,
                    extraPanelVisible,
                    contentOffsetPx,
                    gestureEdgeWidth,
                    pipSourceRect,
                    overlayBlocked,
                    deferredUntilNextFrame,
                    gestureHostContent,
                )
            },
            {
                PlayerFloatingMessages(
                    playbackState,
                    sheetsController,
                    isInPiPMode,
                    switchCoverOverlay,
                    switchCoverHold,
                    centerOverlay,
                    playerState,
                    vm,
                    episodeState,
                    tipController,
                    playerCodeToName,
                    onRetry,
                    onSendDanmaku,
                    loginAction,
                    slowStartHint,
                    speedBpsState,
                )
            },
            { PlayerRhsButtons(compactMode) },
            { PlayerBottomLeftControls(playerControllerState) },
            {
                PlayerBottomControls(
                    playbackState,
                    progressSliderState,
                    player,
                    playerControllerState,
                    compactMode,
                    gestureFamily,
                    speedControllerState,
                    onLockedChange,
                    onToggleFullscreen,
                    expanded,
                    danmakuInteractionAvailable,
                    sheetsController,
                    onSendDanmaku,
                    progressOverlay,
                    vm,
                    guardAction,
                    danmakuInputPlaybackController,
                    pipSupportedState,
                    episodeState,
                )
            },
            { PlayerProgressIndicator(progressSliderState, progressOverlay, episodeState) },
            {},
            {
                // Receives sideSheetsHostComposed, the flag the danmaku-report effect waits on,
                // along with the sleep-timer and blocked-words flags it can toggle.
                PlayerSideSheets(
                    deferredUntilNextFrame,
                    playerControllerState,
                    sheetsController,
                    sideSheetContent,
                    videoAspectRatio,
                    vm,
                    playbackState,
                    progressSliderState,
                    episodeSwitchPending,
                    extraPanelVisible,
                    episodeState,
                    playSourceItems,
                    speedControllerState,
                    latestOnPlaybackSpeedChange,
                    fastSkipLockState,
                    onQualitySelected,
                    player,
                    sleepTimerVisible,
                    renderModeState,
                    blockedWordsVisible,
                    sideSheetsHostComposed,
                )
            },
            null,
            { PlayerCenterOverlayLayer(centerOverlay) },
            { onDismiss ->
                PlayerTipLayer(
                    tipController,
                    compactMode,
                    isInPiPMode,
                    playerControllerState,
                    danmakuInputPlaybackController,
                    hasPage,
                    onDismiss,
                )
            },
        )

        // Tapping outside the danmaku input dismisses it.
        if (danmakuInputPlaybackController.isInputVisible) {
            // Full-size click catcher with no interaction source. Only a focus-ring indication is
            // drawn, and any tap hides the danmaku input.
            Box(
                Modifier
                    .align(Alignment.Center)
                    .fillMaxSize()
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        enabled = true,
                        onClick = { danmakuInputPlaybackController.hideInput() },
                    ),
            )
        }

        // Appears with a fade. On exit it slides down by its full height while fading.
        AnimatedVisibility(
            visible = danmakuInputPlaybackController.isInputVisible,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            PlayerDanmakuInputBar(danmakuInputPlaybackController, vm, episodeState)
        }

        // The panels read the saveable visibility flags and write them back through the two setter
        // lambdas.
        SleepTimerPanels(
            sleepTimerVisible.value,
            sleepTimerCustomVisible.value,
            { sleepTimerVisible.value = it },
            { sleepTimerCustomVisible.value = it },
            true,
            true,
        )
    }
}
