/*
 * Composes the full episode player from the EpisodeViewModel state and the MediampPlayer's flows,
 * and routes user input back as EpisodeAction values. PlayerContent reduces playback state,
 * buffering, first-frame and gate signals into one CenterOverlayState and a set of cover layers.
 * It then hands those values to the VideoScaffold slots: top bar, video, danmaku, gestures, center
 * overlay, bottom bar and side sheets. The slots share a few MutableState objects created in
 * PlayerContent: the video bounds for picture-in-picture, the sheet controller, the
 * side-sheets-composed flag, the extra-panel flag and the sleep-timer flags. A flag written in one
 * slot is read in another. Danmaku-report navigation waits until the side-sheet host has composed,
 * and PiP source bounds are debounced before they reach the model.
 */
package com.yy.myuko.shared.presentation.screen.episode.player

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import com.yy.myuko.core.system.features.StreamType
import com.yy.myuko.core.system.features.audioManager
import com.yy.myuko.core.system.features.brightnessManager
import com.yy.myuko.feature.videoplayer.VideoPreviewSheet
import com.yy.myuko.feature.videoplayer.data.isPlayingOrStalled
import com.yy.myuko.feature.videoplayer.player.RenderModeStore
import com.yy.myuko.feature.videoplayer.ui.PlayerControllerState
import com.yy.myuko.feature.videoplayer.ui.gesture.LevelController
import com.yy.myuko.feature.videoplayer.ui.gesture.NoOpLevelController
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipState
import com.yy.myuko.feature.videoplayer.ui.gesture.asLevelController
import com.yy.myuko.feature.videoplayer.ui.pip.PipAspectRatio
import com.yy.myuko.feature.videoplayer.ui.progress.ProgressSeekCommit
import com.yy.myuko.feature.videoplayer.ui.sheet.VideoSideSheetsController
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ScreenMode
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.dropsSeekCommit
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.PlaybackState as MediampPlaybackState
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.yy.myuko.feature.videoplayer.data.DownloadSpeed
import com.yy.myuko.feature.videoplayer.data.playingOrStalledFlow
import com.yy.myuko.feature.videoplayer.ui.CarriedFrameCover
import com.yy.myuko.feature.videoplayer.ui.NoOpPlaybackSpeedController
import com.yy.myuko.feature.videoplayer.ui.PlaybackSpeedControllerState
import com.yy.myuko.feature.videoplayer.ui.VideoScaffold
import com.yy.myuko.feature.videoplayer.ui.gesture.GestureFamily
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.feature.videoplayer.ui.gesture.mouseFamily
import com.yy.myuko.feature.videoplayer.ui.gesture.rememberGestureIndicatorState
import com.yy.myuko.feature.videoplayer.ui.gesture.rememberPlayerFastSkipState
import com.yy.myuko.feature.videoplayer.ui.progress.rememberMediaProgressSliderState
import com.yy.myuko.feature.videoplayer.ui.sheet.VideoSideSheetScope
import com.yy.myuko.feature.videoplayer.ui.sheet.currentPageNameAsState
import com.yy.myuko.feature.videoplayer.ui.sheet.hasPageAsState
import com.yy.myuko.feature.videoplayer.ui.sheet.rememberVideoSideSheetsController
import com.yy.myuko.shared.domain.playback.model.PlaybackMembershipRequirement
import com.yy.myuko.shared.presentation.membership.rememberRequiredMembershipLevel
import com.yy.myuko.shared.presentation.screen.episode.ReportEpisodeModalLayerVisibility
import com.yy.myuko.shared.presentation.screen.episode.canSwitchSource
import com.yy.myuko.shared.presentation.screen.episode.currentCatalog
import com.yy.myuko.shared.presentation.screen.episode.isOfflineWait
import com.yy.myuko.shared.presentation.screen.episode.overlayMessage
import com.yy.myuko.shared.presentation.screen.episode.progressPositionOverrideMsOrNull
import com.yy.myuko.shared.presentation.screen.episode.selection
import com.yy.myuko.shared.presentation.screen.episode.videoDetailData
import com.yy.myuko.shared.presentation.screen.episode.component.CenterOverlayState
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlayerLoginAction
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlayerTipController
import com.yy.myuko.shared.presentation.screen.episode.component.PinControllerWhileBlockedEffect
import com.yy.myuko.shared.presentation.screen.episode.component.SleepTimerPanels
import com.yy.myuko.shared.presentation.screen.episode.component.StartupLoadingTimingLog
import com.yy.myuko.shared.presentation.screen.episode.component.adGateCenterOverlayState
import com.yy.myuko.shared.presentation.screen.episode.component.blocksPlayback
import com.yy.myuko.shared.presentation.screen.episode.component.isPlayerLoadingOverlay
import com.yy.myuko.shared.presentation.screen.episode.component.selectRenderModeChoice
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPlaySourcePanelItem
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import org.openani.mediamp.compose.rememberMediampPlayer
import org.openani.mediamp.features.Buffering
import org.openani.mediamp.features.PlaybackSpeed
import org.openani.mediamp.features.VideoAspectRatio
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import com.yy.myuko.core.system.util.MonoTasker
import com.yy.myuko.feature.videoplayer.ui.gesture.GestureIndicatorState
import com.yy.myuko.feature.videoplayer.ui.gesture.LockedScreenGestureHost
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerGestureHost
import com.yy.myuko.feature.videoplayer.ui.gesture.rememberSwipeSeekerState
import com.yy.myuko.feature.videoplayer.ui.progress.PlayerProgressSliderState
import org.openani.mediamp.features.AudioLevelController
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Text
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import com.yy.myuko.core.ui.foundation.theme.OnDarkSurface
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputBar
import com.yy.myuko.shared.presentation.screen.episode.component.EpisodeSwitchCover
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerCoverLayers
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerPanelScrim
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerTipController
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerTipHost
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerTipMode
import com.yy.myuko.shared.presentation.screen.episode.component.StartupCover
import com.yy.myuko.shared.presentation.screen.episode.component.SwitchCoverHoldFrame
import com.yy.myuko.shared.presentation.screen.episode.component.playerTipTopOffset
import com.yy.myuko.shared.presentation.screen.episode.component.toSendConfig
import com.yy.myuko.shared.presentation.screen.episode.component.toSendDanmakuAction
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeVideo
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.visible
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import com.yy.myuko.core.platform.Platform
import com.yy.myuko.core.system.localPlatform
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerCenterOverlay
import com.yy.myuko.shared.presentation.screen.episode.component.switchCoverOverlayAlpha
import com.yy.myuko.shared.presentation.screen.episode.component.switchToNextLineFromErrorPanel
import com.yy.myuko.shared.presentation.screen.episode.errorPanelTriedLines
import com.yy.myuko.shared.presentation.screen.episode.isLocalCacheSource
import com.yy.myuko.shared.presentation.screen.episode.menuQualityOptions
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import com.yy.myuko.feature.videoplayer.SideSheets
import com.yy.myuko.feature.videoplayer.VideoPreviewSheetDefaults
import com.yy.myuko.feature.videoplayer.data.MediaCacheProgressInfo
import com.yy.myuko.feature.videoplayer.ui.progress.MediaProgressSlider
import com.yy.myuko.feature.videoplayer.ui.progress.ProgressMarkerRange
import com.yy.myuko.shared.domain.playback.model.toAbsoluteMarkerRanges
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlayLocked
import com.yy.myuko.shared.presentation.res.icon.PlayUnlocked
import com.yy.myuko.shared.presentation.screen.episode.fullscreenQualityLabel
import com.yy.myuko.shared.presentation.screen.episode.showNextEpisode
import com.yy.myuko.shared.presentation.screen.episode.showPlaySource
import com.yy.myuko.shared.presentation.screen.episode.showResolution
import com.yy.myuko.shared.presentation.screen.episode.showSelectEpisode
import androidx.compose.runtime.DisposableEffect
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.presentation.screen.episode.linePanelSelectedPlayerCode
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.SkipConfigurationUpdate
import com.yy.myuko.shared.presentation.screen.episode.model.SpeedUiModel
import com.yy.myuko.shared.presentation.screen.episode.panelPositionMs
import com.yy.myuko.shared.presentation.screen.episode.player.panel.AspectRatioPanel
import com.yy.myuko.shared.presentation.screen.episode.player.panel.LinePanel
import com.yy.myuko.shared.presentation.screen.episode.player.panel.SelectEpisodePanel
import com.yy.myuko.shared.presentation.screen.episode.player.panel.SkipPanel
import com.yy.myuko.shared.presentation.screen.episode.player.panel.SpeedPanel
import kotlinx.coroutines.flow.MutableStateFlow
import org.openani.mediamp.features.AspectRatioMode
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.feature.videoplayer.SettingsPage
import com.yy.myuko.feature.videoplayer.player.PlayerAudioTrackAware
import com.yy.myuko.feature.videoplayer.player.render.withSystemGl
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockType
import com.yy.myuko.shared.presentation.screen.episode.concreteSelectedIndex
import com.yy.myuko.shared.presentation.screen.episode.getAutoQualityMenuItem
import com.yy.myuko.shared.presentation.screen.episode.component.rememberAudioTrackMenu
import com.yy.myuko.shared.presentation.screen.episode.component.rememberRenderModeMenuHint
import com.yy.myuko.shared.presentation.screen.episode.component.rememberRenderModeSwitching
import com.yy.myuko.shared.presentation.screen.episode.component.rememberSleepTimerEntryText
import com.yy.myuko.shared.presentation.screen.episode.model.QualityOptionUiModel
import com.yy.myuko.shared.presentation.screen.episode.player.panel.DanmakuSettingsPanel
import com.yy.myuko.shared.presentation.screen.episode.player.panel.LandscapeMorePanel
import com.yy.myuko.shared.presentation.screen.episode.player.panel.ResolutionPanel
import com.yy.myuko.shared.presentation.screen.episode.component.startupCoverVisible
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

// Controller chrome stays visible while hiding is off, a bar or slider is shown, or it is forced on
private fun isControllerChromeVisible(
    controllerState: PlayerControllerState,
    canHide: State<Boolean>,
    forceShow: State<Boolean>,
): Boolean {
    return !canHide.value || controllerState.visibility.bottomBar ||
        controllerState.visibility.detachedSlider || forceShow.value
}

private fun isPausedByUser(player: MediampPlayer): Boolean {
    return player.playbackState.value == MediampPlaybackState.PAUSED &&
        !player.isPlayingOrStalled()
}

private fun cancelFastSkipLongPress(fastSkipState: PlayerFastSkipState?) {
    fastSkipState?.cancelLongPress()
}

private fun commitProgressSeek(
    playbackState: PlaybackState,
    player: MediampPlayer,
    pendingErrorResume: Boolean,
    model: EpisodeViewModel,
    commit: ProgressSeekCommit,
) {
    val durationMillis = player.mediaProperties.value?.durationMillis ?: 0L
    if (dropsSeekCommit(playbackState, durationMillis, pendingErrorResume)) {
        // The seek is dropped, so the commit settles right away
        commit.settle()
    } else {
        model.invoke(
            EpisodeAction.SeekTo(
                commit.positionMillis,
                onFinished = { commit.settle() },
            ),
        )
    }
}

/**
 * Builds the volume gesture controller from the music stream, so swipe-to-adjust changes media
 * volume rather than ringer or alarm volume.
 */
private fun volumeLevelController(context: Context): LevelController {
    return context.audioManager.asLevelController(StreamType.MUSIC)
}

/**
 * Falls back to NoOpLevelController when the context exposes no brightness manager, so the
 * brightness gesture still gets a controller and does nothing instead of failing.
 */
private fun brightnessLevelController(context: Context): LevelController {
    return context.brightnessManager?.asLevelController() ?: NoOpLevelController
}

private fun isDanmakuHiddenBySheets(
    wideScreen: Boolean,
    currentSheetName: State<String>,
    overlayShown: MutableState<Boolean>,
    menuShown: MutableState<Boolean>,
): Boolean {
    val sheet = VideoPreviewSheet.entries.firstOrNull { it.name == currentSheetName.value }
    return isDanmakuHiddenBySideSheet(sheet, overlayShown.value || menuShown.value, wideScreen)
}

/**
 * Tells the danmaku input controller first that the user toggled playback, then toggles the
 * player. The source string records where the toggle came from, and any EpisodeAction the toggle
 * emits is forwarded to the model.
 */
private fun togglePlaybackByUser(
    inputPlaybackController: DanmakuInputPlaybackController,
    player: MediampPlayer,
    model: EpisodeViewModel,
    source: String,
) {
    // Runs before the toggle so the input controller sees the user's intent before the playback
    // state changes.
    inputPlaybackController.onPlaybackToggledByUser()
    player.togglePauseByUser(source, true) { action -> model.invoke(action) }
}

@Composable
private fun PlayerContentTopBar(
    title: String,
    onBack: () -> Unit,
    model: EpisodeViewModel,
    uiState: State<EpisodeState>,
    pipAspectRatio: State<PipAspectRatio>,
    sideSheets: VideoSideSheetsController,
    videoBounds: MutableState<Rect>,
    renderModeState: State<RenderModeStore.State?>,
) {
    // Reads the current EpisodeState once per composition; a state change recomposes this bar and
    // re-reads the flags.
    val pipSupported = uiState.value.isPipSupported
    val castAvailable = uiState.value.isCastAvailable
    val wideFull = uiState.value.screenMode == ScreenMode.WideFull
    // The lambda reads danmaku state, video bounds and aspect ratio through State objects when it
    // is invoked, so a PiP request carries the values current at click time. It does not use
    // values captured at composition. videoBounds is not a key because it is only read inside the
    // lambda.
    val onEnterPip = remember(model, uiState, pipAspectRatio) {
        {
            model.invoke(
                EpisodeAction.EnterPip(
                    uiState.value.isDanmakuOn,
                    videoBounds.value,
                    pipAspectRatio.value,
                ),
            )
        }
    }
    val onOpenAspectRatio = remember(sideSheets) {
        { sideSheets.navigateTo(VideoPreviewSheet.AspectRatio) }
    }
    val onCast = remember(model) {
        { model.invoke(EpisodeAction.Cast) }
    }
    val onShare = remember(model) {
        { model.invoke(EpisodeAction.Share) }
    }
    // Settings are offered only in wide fullscreen once a render mode is known
    val onOpenSettings: (() -> Unit)? =
        if (uiState.value.screenMode == ScreenMode.WideFull && renderModeState.value != null) {
            remember(sideSheets) {
                { sideSheets.navigateTo(VideoPreviewSheet.Settings) }
            }
        } else {
            null
        }
    // All arguments are passed by position, so their order must follow PlayerTopBar's parameter
    // list exactly.
    PlayerTopBar(
        title,
        pipSupported,
        castAvailable,
        wideFull,
        onBack,
        onEnterPip,
        onOpenAspectRatio,
        onCast,
        onShare,
        onOpenSettings,
    )
}

/**
 * Blur radius applied to the video and danmaku layers while the blocked-words panel or the report
 * sheet blurs the backdrop.
 */
private val FullscreenBlockedWordsBackdropBlurRadius: Dp = 5.dp

/**
 * Logger used by the center overlay's retry button to trace which overlay, playback state and
 * player state the click came from.
 */
private val PlayerRetryTraceLogger: Logger = logger("PlayRetryTrace")

/** Read by the episode entry class preload (EpisodeEntryClassPreload_jvmKt) when it loads this file's class. */
const val InitialIndex: Int = 0

/**
 * Logger for the case where the side-sheet host has not composed in time and danmaku-report
 * navigation is skipped.
 */
private val SideSheetsWaitLogger: Logger = logger("PlayerSideSheets")

/**
 * Entry composable of the player. It collects the view model state and player flows, derives the
 * overlay, cover and gesture inputs, and wires them into the VideoScaffold slots. It also wires
 * the danmaku input and sleep-timer panels. The caller supplies the player, the controller state,
 * the danmaku input controller and the fullscreen, back and retry callbacks. Visibility of modal
 * layers is reported back through onModalLayerVisibleChange.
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
    // The view model is scoped to the enclosing ViewModelStoreOwner; the factory lambda runs only
    // when no instance exists yet.
    val vm = viewModel<EpisodeViewModel> { EpisodeViewModel() }
    val uiState = vm.stateCollectAsStateWithLifecycle()
    val episodeState by uiState
    // Decides whether danmaku sheets and input may be used for the current episode and player. The
    // callback marks the danmaku playback session as started in the model, keyed by its session
    // key.
    val danmakuInteractionAvailable = rememberDanmakuInteractionAvailable(episodeState, player) { sessionKey ->
        vm.onAction(EpisodeAction.InternalMarkDanmakuPlaybackStarted(sessionKey))
    }
    val inspectionMode = LocalInspectionMode.current

    val sheetsController = rememberVideoSideSheetsController()
    // Shared gate passed to the danmaku layer, the gesture layer's danmaku content and the
    // side-sheet host; each of them composes its content only while this state is true.
    val deferredUntilNextFrame = rememberDeferredUntilNextFrame()
    // Set to true by PlayerControllerSideSheets after it composes; the danmaku-report effect below
    // waits on it before navigating.
    val sideSheetsHostComposed = remember { mutableStateOf(false) }
    val hasPageState = sheetsController.hasPageAsState()
    val hasPage by hasPageState
    val currentPageName by sheetsController.currentPageNameAsState()
    // Set while the skip sheet is open; it reaches the gesture layer as its auto-hide input and
    // stops the controller from auto-hiding.
    val extraPanelVisible = remember { mutableStateOf(false) }

    val hoverInteractionSource = remember { MutableInteractionSource() }
    val isHovered by hoverInteractionSource.collectIsHoveredAsState()
    // The pointer is hidden only when it hovers the player, no side page is open and the bottom
    // bar is hidden. Moving off the player, opening a sheet or showing the controls brings it
    // back.
    val cursorVisible by remember(playerControllerState) {
        derivedStateOf { !isHovered || hasPage || playerControllerState.visibility.bottomBar }
    }

    val scope = rememberCoroutineScope()
    val latestOnPlaybackSpeedChange = rememberUpdatedState(onPlaybackSpeedChange)
    // Uses the player's PlaybackSpeed feature when present, or a no-op controller so the speed UI
    // still has a state object. The change callback is read through latestOnPlaybackSpeedChange
    // when invoked, so a new lambda from the caller takes effect without rebuilding this state.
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
    // Fast skip exists only when the player supports playback speed; with no speed feature,
    // fastSkipState is null and every consumer treats long-press fast skip as unavailable.
    val speed = player.features[PlaybackSpeed]
    val fastSkipState = if (speed == null) {
        null
    } else {
        // The long-press callback is rebuilt on each composition from the caller's current
        // speed-change lambda and tagged LongPress. Actions it produces go to the view model.
        val onLongPressSpeedChange = playerSpeedChangeCallback(
            PlayerSpeedChangeSource.LongPress,
            latestOnPlaybackSpeedChange.value,
        ) { action: EpisodeAction -> vm.onAction(action) }
        // The trailing lambda reports whether the player is currently playing; it is read live
        // from playbackState each time the fast-skip state asks.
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
    // An episode switch is pending while the selected episode number and the active one differ.
    // While pending, seeking by swipe is turned off and the switch cover is forced on.
    val episodeSwitchPending = isEpisodeSwitchPending(episodeState.selection?.episodeNum, activeEpisodeNum)
    val episodeSwitchCoverHeld by vm.episodeSwitchCoverHeld.collectAsState()

    // Any preview drag on the progress bar cancels a fast skip in progress, so the previewed
    // position is not overtaken by the sped-up playback.
    val onProgressPreview: (Long) -> Unit = { fastSkipState?.cancel() }
    // The commit goes to the view model with the current playback state, player and switch-pending
    // flag, which decide whether the seek is applied or dropped.
    val onProgressSeekCommit: (ProgressSeekCommit) -> Unit = { commit ->
        vm.onProgressSeekCommit(commit, playbackState, player, episodeSwitchPending)
    }
    // The slider follows the player's position unless the playback state supplies an override
    // position. It also knows when an episode switch is pending.
    val progressSliderState = rememberMediaProgressSliderState(
        player,
        onProgressPreview,
        onProgressSeekCommit,
        episodeSwitchPending,
        playbackState.progressPositionOverrideMsOrNull(),
    )

    val context = LocalContext.current
    val platform = LocalPlatform.current
    // derivedStateOf here reads no snapshot state, so the controller is built once per context and
    // reused across recompositions.
    val brightnessLevelState = remember(context) { derivedStateOf { brightnessLevelController(context) } }

    // Only hides the controls on entering PiP or the exchange-embedded mode; leaving either does
    // not show them again.
    LaunchedEffect(isInPiPMode, interactionMode) {
        if (isInPiPMode || interactionMode == PlayerInteractionMode.ExchangeEmbedded) {
            playerControllerState.setFullVisible(false)
        }
    }

    // Window bounds of the video, written by the video layer on each layout pass and read for PiP
    // aspect ratio, PiP requests and the settled source rect.
    val pipSourceRect = remember { mutableStateOf(Rect.Zero) }
    val pipAspectRatioState = rememberPipAspectRatio(episodeState.screenMode, pipSourceRect)
    val settledPipSourceRect = rememberSettledPipSourceRect { pipSourceRect.value }
    // Raw vertical drag offset in pixels; the gesture layer adds to it while dragging and resets
    // it to 0 when the drag ends.
    val contentOffsetPx = remember { mutableFloatStateOf(0f) }

    // Auto-enter PiP is requested only when the user prefers it and the current screen mode allows
    // it.
    val effectiveAutoEnterEnabled =
        episodeState.pip.autoEnterPreferred && episodeState.screenMode.allowsAutoEnterPip
    // Last values sent to the view model. syncedAutoEnterEnabled starts as null, so the first
    // emission never matches and is always sent.
    var syncedAutoEnterEnabled by remember { mutableStateOf<Boolean?>(null) }
    var syncedAutoEnterAspectRatio by remember { mutableStateOf<PipAspectRatio?>(null) }
    var syncedAutoEnterSourceRect by remember { mutableStateOf(Rect.Zero) }
    var syncedAutoEnterScreenMode by remember { mutableStateOf<ScreenMode?>(null) }
    val latestEpisodeState by rememberUpdatedState(episodeState)
    // Restarts when auto-enter eligibility flips or the screen mode changes. Inside, snapshotFlow
    // follows aspect-ratio and settled source-rect changes. When disabled, it reports a null
    // aspect ratio and Rect.Zero.
    LaunchedEffect(effectiveAutoEnterEnabled, episodeState.screenMode) {
        // When auto-enter is off, the pair collapses to (null, Rect.Zero). Example: with
        // eligibility false and bounds 0,0,1920,1080, the model receives a null aspect ratio and
        // Rect.Zero, not the real bounds.
        snapshotFlow {
            val aspectRatio = pipAspectRatioState.value
            val sourceRect = settledPipSourceRect.value
            aspectRatio.takeIf { effectiveAutoEnterEnabled } to
                (sourceRect.takeIf { effectiveAutoEnterEnabled } ?: Rect.Zero)
        }.collect { (aspectRatio, sourceRect) ->
            if (syncedAutoEnterEnabled == effectiveAutoEnterEnabled &&
                syncedAutoEnterAspectRatio == aspectRatio &&
                syncedAutoEnterSourceRect == sourceRect &&
                syncedAutoEnterScreenMode == latestEpisodeState.screenMode
            ) {
                return@collect
            }
            syncedAutoEnterScreenMode = latestEpisodeState.screenMode
            syncedAutoEnterEnabled = effectiveAutoEnterEnabled
            syncedAutoEnterAspectRatio = aspectRatio
            syncedAutoEnterSourceRect = sourceRect
            // screenMode is read through latestEpisodeState at send time.
            vm.updateAutoEnterPip(latestEpisodeState.screenMode, effectiveAutoEnterEnabled, aspectRatio, sourceRect)
        }
    }

    // Animates the drag offset back and forth with a spring of damping 0.75 and stiffness 200, so
    // the content follows the finger and springs back to 0 when the drag is released.
    val animatedOffsetState = animateDpAsState(
        with(LocalDensity.current) { contentOffsetPx.floatValue.toDp() },
        spring(0.75f, 200f),
    )
    val animatedOffset by animatedOffsetState
    // Drag offset limit in pixels. At density 2, 50 dp is 100 px, so the raw offset stays within
    // -100 to 100 px.
    val gestureThresholdPx = with(LocalDensity.current) { 50.dp.toPx() }
    // Passed to the gesture layer as its PiP threshold: a drag that ends with the animated offset
    // beyond 20 dp either way triggers PiP or a fullscreen toggle.
    val gestureEdgeWidth = 20.dp
    val volumeLevelState = remember(context) { derivedStateOf { volumeLevelController(context) } }

    val playerState by player.playbackState.collectAsState()
    playerState.isPlaying
    // Starts from the player's current playing-or-stalled value so the first composition does not
    // show a false paused overlay before the flow emits.
    val playingOrStalled by remember(player) { player.playingOrStalledFlow() }
        .collectAsState(player.isPlayingOrStalled())
    val isPlayerError = playerState == MediampPlaybackState.ERROR

    // Players without the Buffering feature never report buffering; the fallback flow emits false
    // once.
    val buffering = remember(player) { player.features[Buffering] }
    val isBuffering by (buffering?.isBuffering ?: flowOf(false)).collectAsState(false)
    val downloadSpeed = remember(player) { player.features[DownloadSpeed] }
    // -1 marks an unknown download speed when the player has no DownloadSpeed feature.
    val speedBpsState = (downloadSpeed?.speedBps ?: flowOf(-1L)).collectAsState(-1L)

    val adGateOverlay = adGateCenterOverlayState(playbackState)
    val playerGateOverlay = playerGateCenterOverlayState(playbackState)
    val vipRequired = playbackState as? PlaybackState.Error.VipRequired
    // Falls back to an Unknown membership requirement when playback is not VipRequired, so the
    // remembered level is always computed from some requirement.
    val requiredLevel = rememberRequiredMembershipLevel(
        vipRequired?.membershipRequirement ?: PlaybackMembershipRequirement.Unknown,
    )

    // Player states in which a frame can be on screen. IDLE, CREATED, READY-style and ERROR states
    // are not in this list.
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
    // Episode identity of the playing selection, or null outside Playing, used to detect a new
    // startup that still waits for its first frame.
    val playingEpisodeKey = (playbackState as? PlaybackState.Playing)?.selection?.let {
        it.episodeName to it.episodeNum
    }
    val awaitingStartupFirstFrame =
        rememberAwaitingStartupFirstFrame(player, playingEpisodeKey, isPlaybackPlaying, playerState)
    val firstFrameRendered = rememberFirstFrameRendered(player)
    // Startup covers every phase from access and ad gating through preparing to playing, until the
    // first frame has been shown once.
    val inStartupPhase = isPlaybackPlaying ||
        playbackState is PlaybackState.Preparing ||
        isAccessPending ||
        playbackState is PlaybackState.AdPending
    val firstFrameShownOnce =
        rememberFirstFrameShownOnce(player, isPlaybackPlaying && firstFrameRendered)
    // Example: Preparing with no frame shown yet gives true. The same Preparing state with a
    // renderable player state and a rendered frame gives false, because a picture is already up
    // behind the gate.
    val awaitingFirstPicture = inStartupPhase && !firstFrameShownOnce &&
        !(gatedWithPlayerReady && firstFrameRendered)
    // `&&` binds tighter than `||`, so the loading flag is awaitingStartupFirstFrame, or
    // awaitingFirstPicture combined with isStartupAwaitingPicture. gatedWithPlayerReady and
    // firstFrameRendered fill the initializing and cover-visible arguments.
    val rawLoadingOverlay = landscapePlayerWaitingOverlay(
        playbackState,
        isBuffering,
        awaitingStartupFirstFrame || awaitingFirstPicture &&
            isStartupAwaitingPicture(isPlaybackPlaying, playerState, firstFrameRendered),
        gatedWithPlayerReady,
        firstFrameRendered,
    )
    // Whether the loading overlay is shown at all, derived from the raw overlay and the
    // first-picture wait.
    val loadingVisible = rememberPlayerLoadingVisibility(rawLoadingOverlay != null, awaitingFirstPicture)
    // Keeps the last non-null loading overlay so the overlay still has content while
    // loadingVisible lingers after the raw overlay has gone null. Before any loading it defaults
    // to Buffering.
    var lastLoadingOverlay by remember { mutableStateOf<CenterOverlayState>(CenterOverlayState.Buffering) }
    LaunchedEffect(rawLoadingOverlay) {
        if (rawLoadingOverlay != null) {
            lastLoadingOverlay = rawLoadingOverlay
        }
    }

    val playerOnlyErrorOverlay = rememberPlayerOnlyErrorOverlay(isPlayerError, episodeState.canSwitchSource)
    // The first matching branch wins, in this order: ad gate, player gate, VIP requirement,
    // playback error, unavailable, any other error, player-only error, then the loading or paused
    // states. VipRequired and Unavailable must stay above the generic Error branch, which would
    // otherwise catch them.
    val centerOverlay = when {
        // During an ad gate the loading overlay shows only while loadingVisible. Otherwise the
        // overlay reports Playing so the gate content is not covered.
        adGateOverlay != null -> if (!loadingVisible) {
            CenterOverlayState.Playing
        } else {
            rawLoadingOverlay ?: lastLoadingOverlay
        }
        playerGateOverlay != null -> playerGateOverlay
        vipRequired != null -> CenterOverlayState.VipRequired(requiredLevel)
        playbackState is PlaybackState.Error.Playback -> CenterOverlayState.PlaybackError(
            playbackState.overlayMessage,
            episodeState.canSwitchSource,
        )
        playbackState is PlaybackState.Error.Unavailable -> CenterOverlayState.Unavailable(playbackState.message)
        // lineBroken is true only for Source errors that flag a broken line; other Error subtypes
        // always pass false.
        playbackState is PlaybackState.Error -> CenterOverlayState.SourceError(
            playbackState.overlayMessage,
            episodeState.canSwitchSource,
            lineBroken = (playbackState as? PlaybackState.Error.Source)?.lineBroken == true,
            offlineWait = playbackState.isOfflineWait(),
        )
        isPlayerError -> playerOnlyErrorOverlay
        // With loading hidden, a gate over a rendered frame or a pending raw overlay still counts
        // as Playing. Paused appears only when the player is neither playing nor stalled.
        !loadingVisible -> when {
            gatedWithPlayerReady && firstFrameRendered -> CenterOverlayState.Playing
            rawLoadingOverlay != null -> CenterOverlayState.Playing
            !playingOrStalled -> CenterOverlayState.Paused
            else -> CenterOverlayState.Playing
        }
        else -> rawLoadingOverlay ?: lastLoadingOverlay
    }
    // Logs startup timing under the "land" tag from the startup phase, whether the overlay is a
    // loading one and whether a first frame was shown.
    StartupLoadingTimingLog("land", inStartupPhase, centerOverlay.isPlayerLoadingOverlay(), firstFrameShownOnce)

    val selectedEpisodeKey = episodeState.selection?.let { it.episodeName to it.episodeNum }
    // The first-frame flag is keyed by the selected episode, so the slow-start hint restarts for
    // each newly selected episode.
    val slowStartHint = rememberSlowStartHint(
        "land",
        inStartupPhase,
        rememberEpisodeFirstFrameShown(player, selectedEpisodeKey, isPlaybackPlaying && firstFrameRendered),
        centerOverlay,
        episodeState.canSwitchSource,
        selectedEpisodeKey,
    )

    // The third argument is (gate over a rendered frame) or a carried frame still covering the
    // player; either one counts as a picture already present.
    val startupCoverVisible = landscapeStartupCoverVisible(
        inStartupPhase,
        firstFrameShownOnce,
        gatedWithPlayerReady && firstFrameRendered || CarriedFrameCover.isCovering(player),
        centerOverlay.blocksPlayback,
    )
    // A pending switch always shows the switch cover. After the switch, the cover stays until the
    // held flag is released and no episode handover is pending.
    val switchCoverVisible = if (episodeSwitchPending) {
        true
    } else {
        !episodeSwitchCoverReleased(episodeSwitchCoverHeld, rememberEpisodeHandoverPending())
    }
    val coverLayers = rememberPlayerCoverLayers(firstFrameShownOnce, startupCoverVisible, switchCoverVisible)
    // The hold keeps the switch cover tied to the selected episode number and knows whether
    // loading is visible under it. Its coverShown replaces the raw switchCover flag below.
    val switchCoverHold = rememberSwitchCoverHold(
        episodeState.selection?.episodeNum,
        coverLayers.switchCover,
        coverLayers.switchCover && loadingVisible,
    )
    val effectiveCoverLayers = coverLayers.copy(switchCover = switchCoverHold.coverShown)
    val startupCover = effectiveCoverLayers.startupCover
    val switchCoverOverlay = switchCoverCenterOverlay(centerOverlay, switchCoverHold, lastLoadingOverlay)
    // Danmaku is hidden while either cover is shown, with the player position passed along.
    val danmakuHiddenUnderCover = rememberDanmakuHiddenUnderCover(
        startupCover || effectiveCoverLayers.switchCover,
        player.currentPositionMillis,
    )
    // Pins the controller while a blocking overlay is up, except in PiP, outside normal
    // interaction, or while a side page is open.
    PinControllerWhileBlockedEffect(
        playerControllerState,
        centerOverlay.blocksPlayback && !isInPiPMode &&
            interactionMode == PlayerInteractionMode.Normal && !hasPage,
    )

    val videoAspectRatio = player.features[VideoAspectRatio]
    // Both lookups are remembered per videoDetailData and fall back to empty collections when no
    // detail data is loaded.
    val playerCodeToName = remember(episodeState.videoDetailData) {
        episodeState.videoDetailData?.playerCodeToName ?: emptyMap()
    }
    val tipController = LocalPlayerTipController.current
    val availablePlayerCodes = remember(episodeState.videoDetailData) {
        episodeState.videoDetailData?.availablePlayerCodes ?: emptyList()
    }
    // Rebuilt only when the catalog, available codes or code-to-name map change.
    val playSourceItems = remember(episodeState.currentCatalog, availablePlayerCodes, playerCodeToName) {
        buildPlaySourcePanelItems(episodeState.currentCatalog, availablePlayerCodes, playerCodeToName)
    }

    val blockedWordsVisible = remember { mutableStateOf(false) }
    // The sleep-timer flags use rememberSaveable, so an open sleep-timer panel survives
    // configuration changes; the blocked-words flag above does not.
    val sleepTimerVisible = rememberSaveable { mutableStateOf(false) }
    val sleepTimerCustomVisible = rememberSaveable { mutableStateOf(false) }
    // Keyed on isInPiPMode because it is read as a plain value; the page name and sleep-timer
    // flags are state reads that the derived state tracks itself.
    val overlayBlocked = remember(isInPiPMode) {
        derivedStateOf {
            isInPiPMode || currentPageName.isNotEmpty() || sleepTimerVisible.value || sleepTimerCustomVisible.value
        }
    }

    // Blur applies while the blocked-words panel is shown, or while the report sheet is shown in
    // the expanded player. The debug switch can turn all blur off.
    val backdropBlurModifier =
        if (isPlayerContentBackdropBlurred(blockedWordsVisible.value, showDanmakuReport, expanded) &&
            !NoRenderEffectBlurDebug.INSTANCE.skipAllBlur
        ) {
            Modifier.blurEffect(FullscreenBlockedWordsBackdropBlurRadius)
        } else {
            Modifier
        }

    // Play/pause from the gestures, the bottom bar and the center overlay, tagged with its source.
    val onTogglePlaybackByUser: (String) -> Unit = { source ->
        togglePlaybackByUser(danmakuInputPlaybackController, player, vm, source)
    }
    // The gestures and the bottom bar ask for fullscreen on or off; the host only toggles.
    val setFullscreen: (Boolean) -> Unit = { fullscreen ->
        if (fullscreen != expanded) onToggleFullscreen()
    }
    // A modal layer counts as visible while a side page or either sleep-timer panel is open, or
    // while the danmaku input is shown.
    ReportEpisodeModalLayerVisibility(
        isPlayerContentModalLayerVisible(
            hasPage || sleepTimerVisible.value || sleepTimerCustomVisible.value,
            danmakuInputPlaybackController.isInputVisible,
        ),
        onModalLayerVisibleChange,
    )

    // On first launch with showDanmakuReport false this also closes any side sheet once the host
    // is composed. If the host has not composed in time, the request is only logged.
    LaunchedEffect(showDanmakuReport) {
        if (!awaitComposedOrTimeout(sideSheetsHostComposed)) {
            SideSheetsWaitLogger.w { "侧栏 NavHost 1s 内未组合，跳过弹幕举报导航 show=$showDanmakuReport" }
        } else if (showDanmakuReport) {
            sheetsController.navigateTo(VideoPreviewSheet.DanmakuReport)
        } else {
            sheetsController.closeSideSheet()
        }
    }

    // The video title gets a trailing space only when present. The episode name comes from the
    // debug mapping, or from the raw selection name when that mapping yields null.
    val videoTitlePrefix = episodeState.videoDetailData?.title?.let { "$it " } ?: ""
    val episodeName = episodeState.selection?.let {
        EpisodeNameMockDebug.apply(it.episodeName, it.episodeNum)
    } ?: episodeState.selection?.episodeName
    val title = videoTitlePrefix + episodeName.orEmpty()
    val loginAction = LocalPlayerLoginAction.current
    // Global render-mode state; when it is null the settings entry is hidden and the more-sheet
    // shows its fallback page.
    val renderModeState = RenderModeStore.state.collectAsState()

    // The outer Box lets the input scrim, the danmaku input bar and the sleep-timer panels be
    // drawn above the scaffold.
    Box(modifier) {
        // Slots are passed by position and must follow VideoScaffold's parameter order. The offset
        // moves the whole scaffold with the animated drag offset, so a vertical drag visibly
        // shifts the player.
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
                PlayerContentTopBar(
                    title,
                    onBackPressed,
                    vm,
                    uiState,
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
                    uiState,
                    this,
                )
            },
            {
                DanmakuLayer(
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
                    onTogglePlaybackByUser,
                    setFullscreen,
                    expanded,
                    danmakuInteractionAvailable,
                    sheetsController,
                    gestureThresholdPx,
                    animatedOffsetState,
                    uiState,
                    pipAspectRatioState,
                    brightnessLevelState,
                    volumeLevelState,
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
                playerCenterOverlayLayer(
                    playbackState,
                    sheetsController,
                    isInPiPMode,
                    switchCoverOverlay,
                    switchCoverHold,
                    centerOverlay,
                    playerState,
                    vm,
                    uiState,
                    tipController,
                    playerCodeToName,
                    onRetry,
                    onTogglePlaybackByUser,
                    loginAction,
                    slowStartHint,
                    speedBpsState,
                    this,
                )
            },
            { Column { platformSection(compactMode, this) } },
            { Row { controlsRow(playerControllerState, this) } },
            {
                // Bottom bar with the volume controller, fullscreen setter and danmaku input
                // guard; full controls show only outside compact mode.
                PlayerControllerBottomContent(
                    playbackState,
                    progressSliderState,
                    player,
                    playerControllerState,
                    !compactMode,
                    gestureFamily,
                    speedControllerState,
                    setFullscreen,
                    onToggleFullscreen,
                    expanded,
                    danmakuInteractionAvailable,
                    sheetsController,
                    onTogglePlaybackByUser,
                    progressOverlay,
                    vm,
                    guardAction,
                    danmakuInputPlaybackController,
                    volumeLevelState,
                    uiState,
                )
            },
            { bottomProgressContent(progressSliderState, progressOverlay ?: {}, uiState) },
            {},
            {
                // Side-sheet host. It gets the shared flags that other slots read back:
                // extraPanelVisible, sleepTimerVisible, blockedWordsVisible and
                // sideSheetsHostComposed.
                PlayerControllerSideSheets(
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
                    uiState,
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
            { PlayerScrimLayer(centerOverlay, this) },
            { topBarBottom ->
                PlayerTipLayer(
                    tipController,
                    expanded,
                    isInPiPMode,
                    playerControllerState,
                    danmakuInputPlaybackController,
                    hasPageState,
                    this,
                    topBarBottom,
                )
            },
        )

        // Tapping outside the danmaku input dismisses it.
        if (danmakuInputPlaybackController.isInputVisible) {
            // Declared after the scaffold so it is drawn above it and takes taps that would
            // otherwise reach the player gestures.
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

        // Fades in, and on exit slides down by its own height while fading out.
        AnimatedVisibility(
            visible = danmakuInputPlaybackController.isInputVisible,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            DanmakuInputLayer(danmakuInputPlaybackController, vm, uiState, this)
        }

        // The two sleep-timer panels are driven by the saveable flags above, each with its own
        // setter.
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

/**
 * Full-size layer that hosts [content]; it is made transparent while the tap gate is active or when [hidden].
 */
@Composable
private fun BoxScope.DanmakuLayer(
    tapGateActive: State<Boolean>,
    hidden: Boolean,
    modifier: Modifier,
    visible: State<Boolean>,
    content: @Composable () -> Unit,
) {
    // Alpha is read inside the graphicsLayer block, so gate or cover changes repaint the layer
    // without recomposing the content. An alpha of 0 keeps the content composed but invisible.
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = if (!tapGateActive.value && !hidden) 1f else 0f }
            .then(modifier)
    ) {
        // Content is composed only once the shared gate state turns true.
        if (visible.value) {
            content()
        }
    }
}

/**
 * Gesture layer of the player: a locked-screen host while the controller is locked in normal mode,
 * otherwise the full player gesture host.
 */
@Composable
private fun BoxScope.PlayerGestureLayer(
    seekDisabled: Boolean,
    player: MediampPlayer,
    model: EpisodeViewModel,
    controllerState: PlayerControllerState,
    interactionMode: PlayerInteractionMode,
    fastSkipState: PlayerFastSkipState?,
    indicatorState: GestureIndicatorState,
    progressSliderState: PlayerProgressSliderState,
    speedControllerState: PlaybackSpeedControllerState,
    onTogglePause: (String) -> Unit,
    setFullscreen: (Boolean) -> Unit,
    isFullscreen: Boolean,
    danmakuSheetEnabled: Boolean,
    sideSheetsController: VideoSideSheetsController,
    maxDragOffset: Float,
    dragOffsetDp: State<Dp>,
    episodeState: State<EpisodeState>,
    pipAspectRatio: State<PipAspectRatio>,
    brightnessController: State<LevelController>,
    volumeController: State<LevelController>,
    autoHideState: MutableState<Boolean>,
    dragOffset: MutableFloatState,
    pipThreshold: Dp,
    videoBounds: MutableState<Rect>,
    tapGateActive: State<Boolean>,
    danmakuVisible: State<Boolean>,
    danmakuContent: @Composable () -> Unit,
) {
    // Swipe seeking is given whole seconds and seeks by milliseconds through the model. Example: a
    // 5 s swipe sends a 5000 ms seek. It does nothing while seekDisabled is true.
    val swipeSeekerState = rememberSwipeSeekerState { seconds: Int ->
        if (!seekDisabled) {
            player.seekByViaAction(seconds * 1000L) { action -> model.invoke(action) }
        }
    }
    val mediaProperties = player.mediaProperties.collectAsState(null)
    // No key is needed because the collected State object is stable; the derived value tracks it.
    // Unknown properties or a duration of 0 both mean no duration.
    val hasDuration = remember {
        derivedStateOf {
            val properties = mediaProperties.value
            properties != null && properties.durationMillis != 0L
        }
    }
    val scope = rememberCoroutineScope()
    // Runs the pause/resume indicator animations in this layer's coroutine scope.
    val tasker = remember(scope) { MonoTasker(scope) }
    // The lock applies only in normal interaction mode; in other modes the full gesture host is
    // used even if isLocked is true.
    val locked = controllerState.isLocked && interactionMode == PlayerInteractionMode.Normal
    val longPressForFastSkip = LocalPlatform.current.mouseFamily.longPressForFastSkip

    if (locked) {
        // The locked host gets fast skip only on platforms whose mouse family enables long press
        // for fast skip.
        LockedScreenGestureHost(
            { controllerState.visibility },
            controllerState.setFullVisible,
            Modifier.testTag("LockedScreenGestureHost"),
            if (longPressForFastSkip) fastSkipState else null,
            indicatorState,
        )
    } else {
        // Example: a stream reporting a duration of 0 disables swipe seeking even with no switch
        // pending.
        val swipeEnabled = hasDuration.value && !seekDisabled
        val brightness = brightnessController.value
        val audioController = player.features[AudioLevelController.Key]
        val volume = volumeController.value
        val isNormalMode = interactionMode == PlayerInteractionMode.Normal
        val episodeNumber = episodeState.value.selection?.episodeNum
        // Auto-hide is off in NarrowFull or while the flag passed as autoHideState is set. The
        // skip sheet sets that flag while it is open.
        val autoHideController = playerAutoHideController(episodeState.value.screenMode, autoHideState.value)

        PlayerGestureHost(
            controllerState,
            swipeSeekerState,
            progressSliderState,
            indicatorState,
            swipeEnabled,
            brightness,
            volume,
            speedControllerState,
            fastSkipState = fastSkipState,
            audioController = audioController,
            autoHideController = autoHideController,
            gesturesEnabled = isNormalMode,
            onTogglePauseResume = {
                if (player.isPlayingOrStalled()) {
                    // The playing state is read before the toggle, so a playing player shows the
                    // paused indicator and a paused one the resumed indicator.
                    tasker.launch { indicatorState.showPausedLong() }
                } else {
                    tasker.launch { indicatorState.showResumedLong() }
                }
                onTogglePause("full_gesture")
            },
            onToggleFullscreen = { setFullscreen(!isFullscreen) },
            onExitFullscreen = { setFullscreen(false) },
            onToggleDanmakuSheet = {
                if (danmakuSheetEnabled) {
                    sideSheetsController.navigateTo(VideoPreviewSheet.Danmaku)
                }
            },
            onVerticalDrag = { delta ->
                dragOffset.floatValue = (dragOffset.floatValue + delta).coerceIn(-maxDragOffset, maxDragOffset)
            },
            onVerticalDragEnd = {
                // Past the positive threshold enters picture-in-picture, past the negative one toggles fullscreen.
                if (dragOffsetDp.value > pipThreshold) {
                    // Reads the animated offset, which can trail the raw drag value at release.
                    // The PiP request carries the danmaku flag, the video bounds and the aspect
                    // ratio.
                    model.invoke(
                        EpisodeAction.EnterPip(
                            episodeState.value.isDanmakuOn,
                            videoBounds.value,
                            pipAspectRatio.value
                        )
                    )
                } else if (dragOffsetDp.value < -pipThreshold) {
                    setFullscreen(!isFullscreen)
                }
                dragOffset.floatValue = 0f
            },
            episodeNumber = episodeNumber,
        ) {
            // The gate wraps the host's content; that content is composed only once the shared
            // gate state is true.
            DanmakuTapGate(tapGateActive.value) {
                if (danmakuVisible.value) {
                    danmakuContent()
                }
            }
        }
    }
}

private fun closeDanmakuInput(controller: DanmakuInputPlaybackController) {
    controller.onInputClosed()
}

// Video host layer: a placeholder in preview mode, otherwise the video plus its cover overlays.
@Composable
private fun PlayerVideoLayer(
    isPreview: Boolean,
    player: MediampPlayer,
    modifier: Modifier,
    showStartupCover: Boolean,
    layers: PlayerCoverLayers,
    frame: SwitchCoverHoldFrame,
    boundsState: MutableState<Rect>,
    episodeState: State<out EpisodeState>,
    videoScaffold: BoxScope,
) {
    // Inspection mode shows a text placeholder instead of creating the video surface.
    if (isPreview) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Text("Preview Mode", modifier = Modifier.align(Alignment.Center))
        }
    } else {
        // Each cover that follows is drawn above the video in declaration order, so the switch
        // cover lies over the startup cover.
        EpisodeVideo(
            player = player,
            modifier = with(videoScaffold) {
                // Records the video's window bounds on every layout pass, so boundsState keeps its
                // initial value until the video is first placed.
                Modifier.matchParentSize().onGloballyPositioned {
                    boundsState.value = it.boundsInWindow()
                }
            },
            videoModifier = modifier,
        )
        if (showStartupCover) {
            StartupCover(
                coverUrl = episodeState.value.videoDetailData?.coverUrl,
                modifier = with(videoScaffold) { Modifier.matchParentSize() },
            )
        }
        if (layers.switchCover) {
            // The hold frame's alpha fades the switch cover without removing it from composition.
            EpisodeSwitchCover(
                coverUrl = episodeState.value.videoDetailData?.coverUrl,
                modifier = with(videoScaffold) { Modifier.matchParentSize() }.graphicsLayer { alpha = frame.alpha },
            )
        }
    }
}

@Composable
private fun PlayerScrimLayer(
    state: CenterOverlayState,
    videoScaffold: BoxScope,
) {
    // The scrim is chosen from the center overlay state alone; the scaffold scope is not used.
    PlayerPanelScrim(
        state = state,
    )
}

@Composable
private fun PlayerTipLayer(
    controller: PlayerTipController,
    isLandscape: Boolean,
    hideTip: Boolean,
    state: PlayerControllerState,
    danmakuInputController: DanmakuInputPlaybackController,
    panelVisibleState: State<Boolean>,
    videoScaffold: BoxScope,
    topBarBottom: () -> Dp,
) {
    // Tips sit below the top bar, offset by mode: landscape-full when the player is expanded,
    // embedded otherwise. They are disabled in PiP, where hideTip is true.
    PlayerTipHost(
        controller = controller,
        topOffset = playerTipTopOffset(
            mode = if (isLandscape) PlayerTipMode.LandscapeFull else PlayerTipMode.Embedded,
            topBarBottom = topBarBottom(),
        ),
        enabled = !hideTip,
        controlsVisible = state.visibility.bottomBar ||
            state.visibility.detachedSlider ||
            panelVisibleState.value ||
            danmakuInputController.isInputVisible,
    )
}

@Composable
private fun DanmakuInputLayer(
    controller: DanmakuInputPlaybackController,
    model: EpisodeViewModel,
    state: State<out EpisodeState>,
    animatedVisibilityScope: AnimatedVisibilityScope,
) {
    OnDarkSurface {
        // Send turns the current send config and text into one action. The draft text, reset
        // version and sending flag all come from the model state, and the open, close and focus
        // events go to the controller.
        DanmakuInputBar(
            onSend = { text, config -> model(config.toSendDanmakuAction(text)) },
            config = state.value.danmaku.toSendConfig(),
            onConfigChange = { model(EpisodeAction.UpdateDanmakuSendConfig(it)) },
            value = state.value.danmaku.inputDraft.text,
            resetVersion = state.value.danmaku.inputDraft.resetVersion,
            isSending = state.value.danmaku.inputDraft.isSending,
            onValueChange = { model(EpisodeAction.UpdateDanmakuDraft(it)) },
            onInputOpened = controller::onInputOpened,
            onInputClosed = controller::onInputClosed,
            onInputFocused = controller::onInputFocused,
        )
    }
}

private fun MutableState<Boolean>.updateFirstFlag(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.updateSecondFlag(value: Boolean) {
    this.value = value
}


@Composable
private fun conditionalContent(
    state: State<Boolean>,
    content: @Composable () -> Unit,
) {
    if (state.value) {
        content()
    }
}

@Composable
private fun playerCenterOverlayLayer(
    playbackState: PlaybackState,
    sheetController: VideoSideSheetsController,
    isImmersive: Boolean,
    overlayState: CenterOverlayState,
    switchCoverHoldFrame: SwitchCoverHoldFrame,
    transientOverlayState: CenterOverlayState,
    playerContentState: org.openani.mediamp.PlaybackState,
    viewModel: EpisodeViewModel,
    uiState: State<EpisodeState>,
    playerTipController: PlayerTipController,
    playerProfile: Map<String, String>,
    onPopBack: () -> Unit,
    switchPlayerFromHistory: (String) -> Unit,
    onToggleImmersive: () -> Unit,
    supportsImmersive: Boolean,
    playbackPosition: State<Long>,
    maxInnerWidthHeight: BoxScope,
) {
    // The alpha follows the switch-cover hold frame, fading the overlay together with the cover.
    // The overlay is hidden outright while the host's center overlay is Paused.
    PlayerCenterOverlay(
        state = overlayState,
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                alpha = switchCoverOverlayAlpha(overlayState, switchCoverHoldFrame)
            }
            .visible(transientOverlayState !is CenterOverlayState.Paused),
        onRetry = {
            PlayerRetryTraceLogger.i {
                "onRetry click overlay=${transientOverlayState::class.simpleName} playback=${playbackState::class.simpleName} player=$playerContentState"
            }
            viewModel.invoke(EpisodeAction.PlayClicked)
        },
        onSwitchLineFromErrorPanel = {
            switchToNextLineFromErrorPanel(
                episodeStateOf(uiState).currentCatalog,
                episodeStateOf(uiState).selection?.playerCode,
                playerProfile,
                { code, tip ->
                    viewModel.invoke(EpisodeAction.SelectPlayer(code, tip))
                },
                playerTipController::show,
                episodeStateOf(uiState).errorPanelTriedLines,
                episodeStateOf(uiState).selection,
            )
        },
        onSwitchResource = {
            switchPlayerFromHistory("full_center")
        },
        onViewRecommendations = {
            viewModel.invoke(EpisodeAction.BrowseRecommendations)
        },
        onOpenExchange = {
            viewModel.invoke(EpisodeAction.OpenVipExchange)
        },
        onOpenPreviousDirectDemand = {
            viewModel.invoke(EpisodeAction.PreviousEpisode)
        },
        onRemovePreviousDemandAdTrial = onPopBack,
        positionMs = playbackPosition.value,
        onWatchAdContinue = {
            viewModel.invoke(EpisodeAction.WatchAdToContinue)
        },
        onReplayTrial = {
            viewModel.invoke(EpisodeAction.ReplayTrial)
        },
        isImmersive = isImmersive,
        onToggleImmersive = onToggleImmersive,
        showRetry = supportsImmersive,
        showReplayTrial = !isImmersive,
        showSwitchResource = !isImmersive,
        showSwitchLineAction = episodeStateOf(uiState).canSwitchSource,
        preferFullImmersive = false,
        showCreateBackgroundTaskHint = isLocalCacheSource(playbackState),
        // The line center entry is only offered when quality options exist.
        onOpenLineCenter = if (!menuQualityOptions(playbackState).isEmpty()) {
            { sheetController.navigateTo(VideoPreviewSheet.Resolution) }
        } else {
            null
        },
    )
}

@Composable
private fun platformSection(
    showPlatform: Boolean,
    columnScope: ColumnScope,
) {
    if (showPlatform) {
        val platform: Platform = localPlatform.current
    }
}

@Composable
private fun controlsRow(
    state: PlayerControllerState,
    rowScope: RowScope,
) {
    // Lock controls appear only when the controller's visibility includes the gesture lock.
    val showLock = state.visibility.gestureLock

    // The left unlock button shows only while locked. Example: locked with the lock control
    // visible gives one button on each side; unlocked gives only the right-hand toggle.
    rowScope.AnimatedVisibility(visible = showLock && state.isLocked) {
        IconButton(
            onClick = { state.isLocked = false },
            content = { Icon(imageVector = Icons.Filled.Lock, contentDescription = null) },
        )
    }

    // Pushes the toggle button to the far end of the row.
    Spacer(with(rowScope) { Modifier.weight(1f) })

    rowScope.AnimatedVisibility(visible = state.visibility.gestureLock) {
        IconButton(
            onClick = { toggleControllerLock(state) },
            content = { ControllerLockIcon(state) },
        )
    }
}

private fun toggleControllerLock(controlState: PlayerControllerState) {
    controlState.isLocked = !controlState.isLocked
}

@Composable
private fun ControllerLockIcon(controlState: PlayerControllerState) {
    // Color.Unspecified keeps the icon's own colors instead of tinting it.
    Icon(
        if (controlState.isLocked) AppIcons.PlayLocked else AppIcons.PlayUnlocked,
        "锁定",
        tint = Color.Unspecified,
    )
}

@Composable
private fun BoxScope.PlayerControllerBottomContent(
    playbackState: PlaybackState,
    progressState: PlayerProgressSliderState,
    player: MediampPlayer,
    controlState: PlayerControllerState,
    showFullControls: Boolean,
    family: GestureFamily,
    speedState: PlaybackSpeedControllerState,
    onFullscreenChanged: (Boolean) -> Unit,
    onToggleFullscreen: () -> Unit,
    isFullscreen: Boolean,
    isDanmakuSheetEnabled: Boolean,
    sheetsController: VideoSideSheetsController,
    onTogglePlaybackByUser: (String) -> Unit,
    bottomContent: (@Composable BoxScope.() -> Unit)?,
    model: EpisodeViewModel,
    onDanmakuInput: (() -> Unit) -> Unit,
    danmakuController: DanmakuInputPlaybackController?,
    levelState: State<LevelController>,
    episodeState: State<EpisodeState>,
) {
    // The level controller passed in is the volume controller built from the music stream.
    val controller = levelState.value
    val danmakuOn = episodeState.value.isDanmakuOn
    val showNextEpisode = episodeState.value.showNextEpisode
    val showPlaySource = episodeState.value.showPlaySource
    val showSelectEpisode = episodeState.value.showSelectEpisode
    val showResolution = episodeState.value.showResolution
    val fullscreenQuality = playbackState.fullscreenQualityLabel

    // Skip ranges of the current episode, drawn as markers on the progress bar
    val progressMarkers = (episodeState.value as? EpisodeState.Active)?.skip?.configuration
        ?.toAbsoluteMarkerRanges(progressState.totalDurationMillis)
        ?.map { ProgressMarkerRange(it.first, it.last) }

    // Arguments are positional and must match PlayerBottomBar's parameter order. The trailing
    // lambdas open the next episode, the danmaku toggle, the danmaku input and the skip, source,
    // speed, episode and resolution sheets.
    PlayerBottomBar(
        player,
        controlState,
        showFullControls,
        family,
        progressState,
        speedState,
        controller,
        onFullscreenChanged,
        onToggleFullscreen,
        isFullscreen,
        {
            // The danmaku sheet opens only while danmaku interaction is available.
            if (isDanmakuSheetEnabled) {
                sheetsController.navigateTo(VideoPreviewSheet.Danmaku)
            }
        },
        { onTogglePlaybackByUser("full_bottom") },
        showNextEpisode,
        danmakuOn,
        isDanmakuSheetEnabled,
        showPlaySource,
        showSelectEpisode,
        showResolution,
        fullscreenQuality ?: "清晰度",
        bottomContent,
        progressMarkers ?: emptyList(),
        { model.invoke(EpisodeAction.NextEpisode) },
        { model.invoke(EpisodeAction.ToggleDanmaku) },
        {
            // Input opens only when the danmaku sheet is enabled. The callback shows the input
            // once the model allows it, and does nothing if there is no controller.
            if (isDanmakuSheetEnabled) {
                onDanmakuInput { danmakuController?.showInput() }
            }
        },
        {
            sheetsController.navigateTo(VideoPreviewSheet.Skip)
        },
        {
            sheetsController.navigateTo(VideoPreviewSheet.Source)
        },
        {
            sheetsController.navigateTo(VideoPreviewSheet.Speed)
        },
        {
            sheetsController.navigateTo(VideoPreviewSheet.Episode)
        },
        {
            sheetsController.navigateTo(VideoPreviewSheet.Resolution)
        },
    )
}

@Composable
private fun bottomProgressContent(
    progressState: PlayerProgressSliderState,
    sliderContent: @Composable BoxScope.() -> Unit,
    episodeState: State<EpisodeState>,
) {
    // Computes the same skip markers as the bottom bar, so both progress sliders show identical
    // ranges.
    val progressMarkers = (episodeState.value as? EpisodeState.Active)?.skip?.configuration
        ?.toAbsoluteMarkerRanges(progressState.totalDurationMillis)
        ?.map { ProgressMarkerRange(it.first, it.last) }

    // Cache progress is always empty here, so this slider shows no buffered or cached segments.
    MediaProgressSlider(
        progressState,
        { MediaCacheProgressInfo.Companion.empty },
        additionalContent = sliderContent,
        markers = progressMarkers ?: emptyList(),
    )
}

@Composable
private fun PlayerControllerSideSheets(
    sheetsVisibleState: State<Boolean>,
    playerControllerState: PlayerControllerState,
    sheetsController: VideoSideSheetsController,
    sideSheetContent: @Composable VideoSideSheetScope.() -> Unit,
    aspectRatio: VideoAspectRatio?,
    model: EpisodeViewModel,
    playbackState: PlaybackState,
    progressState: PlayerProgressSliderState,
    isSeeking: Boolean,
    pendingSheetState: MutableState<Boolean>,
    episodeState: State<EpisodeState>,
    episodeItems: List<VerticalPlaySourcePanelItem>,
    speedState: PlaybackSpeedControllerState,
    levelState: State<((Float) -> Unit)?>,
    fastSkipLockState: PlayerFastSkipLockState,
    onDanmakuInput: (VideoQualityUi) -> Unit,
    player: MediampPlayer,
    playerSheetState: MutableState<Boolean>,
    progressDragState: State<RenderModeStore.State?>,
    episodeSheetCacheEnabledState: MutableState<Boolean>,
    sideSheetsShownState: MutableState<Boolean>,
) {
    // The whole sheet host composes only once the shared gate is true, so sideSheetsHostComposed
    // cannot be set before then.
    if (sheetsVisibleState.value) {
        // Sheet contents go by page name, so each page gets its own sheet.
        VideoPreviewSheetDefaults.SideSheets(
            playerControllerState,
            sheetsController,
            Modifier,
            aspectRatio = { AspectRatioSheet(aspectRatio, model, this) },
            skip = {
                SkipSheet(
                    sheetsController,
                    model,
                    playbackState,
                    progressState,
                    isSeeking,
                    playerControllerState,
                    pendingSheetState,
                    episodeState,
                    this,
                )
            },
            source = { LineSheet(episodeState, episodeItems, model, this) },
            speed = { SpeedSheet(speedState, levelState, model, fastSkipLockState, this) },
            episode = { EpisodeSheet(episodeState, model, this) },
            resolution = { AutoQualityPanel(playbackState, model, onDanmakuInput, this) },
            settings = {
                LandscapeMoreSheet(
                    player,
                    progressState,
                    playerSheetState,
                    playbackState,
                    isSeeking,
                    progressDragState,
                    this,
                )
            },
            danmaku = {
                // The report page is the host's own content; the settings page is drawn here.
                if (sheetsController.currentPageNameAsState().value == VideoPreviewSheet.DanmakuReport.name) {
                    // Only the report page uses the host's sideSheetContent; every other danmaku
                    // page shows the settings panel.
                    sideSheetContent()
                } else {
                    DanmakuSettingsSheet(model, player, episodeState, episodeSheetCacheEnabledState, this)
                }
            },
        )
        // Runs after every successful composition of the host. Setting the flag releases the
        // danmaku-report effect in PlayerContent waiting on it.
        SideEffect {
            sideSheetsShownState.setTrue()
        }
    }
}

// Side-sheet contents of the episode player: aspect ratio, skip, line, speed and episode.
@Composable
private fun AspectRatioSheet(
    ratio: VideoAspectRatio?,
    viewModel: EpisodeViewModel,
    sideSheets: VideoSideSheetScope,
) {
    // Without a player aspect-ratio feature, fall back to a fixed FIT mode.
    val modeFlow = ratio?.mode ?: remember { MutableStateFlow(AspectRatioMode.FIT) }
    // The fallback flow is remembered, so the fixed FIT mode stays stable across recompositions.
    val mode by modeFlow.collectAsState()
    val onBack = remember(sideSheets) { { sideSheets.goBack() } }
    // A selection goes to the model as an action instead of changing the player feature directly.
    val onModeChange = remember(viewModel) {
        { newMode: AspectRatioMode ->
            viewModel(EpisodeAction.SetAspectRatioMode(newMode))
        }
    }
    AspectRatioPanel(
        onDismissRequest = onBack,
        mode = mode,
        onModeSelected = onModeChange,
    )
}

@Composable
private fun SkipSheet(
    controller: VideoSideSheetsController,
    viewModel: EpisodeViewModel,
    playbackState: PlaybackState,
    progressState: PlayerProgressSliderState,
    usePlaybackPositionForSkipCommands: Boolean,
    controllerState: PlayerControllerState,
    sideSheetVisibleState: MutableState<Boolean>,
    episodeState: State<EpisodeState>,
    sideSheets: VideoSideSheetScope,
) {
    // The flag is true exactly while the skip sheet is composed. It feeds the gesture layer's
    // auto-hide input, so the controller stays up while the skip panel is open and auto-hides
    // again once it closes.
    DisposableEffect(Unit) {
        sideSheetVisibleState.value = true
        onDispose {
            sideSheetVisibleState.value = false
        }
    }
    val onDismiss = remember(controller) {
        { controller.closeSideSheet() }
    }
    val activeState = episodeStateOf(episodeState) as? EpisodeState.Active
    // Outside an Active state, or before a configuration exists, the panel shows the default
    // configuration, reports not loaded and uses revision 0.
    val sheetConfiguration = activeState?.skip?.configuration ?: SkipConfiguration.Default
    val isConfigurationLoaded = activeState?.skip?.isLoaded == true
    val onUpdateConfiguration = remember(viewModel) {
        { update: SkipConfigurationUpdate ->
            viewModel(EpisodeAction.UpdateSkipConfiguration(update))
        }
    }
    val panelRevision = activeState?.skip?.configurationRevision ?: 0L
    // The position is computed when the panel asks for it. The lambda is rebuilt when the playback
    // state, slider state or position-source flag changes.
    val getCurrentPositionMs = remember(playbackState, progressState, usePlaybackPositionForSkipCommands) {
        {
            panelPositionMs(
                playbackState = playbackState,
                observedPositionMs = progressState.currentPositionMillis,
                durationMs = progressState.totalDurationMillis,
                usePlaybackPositionForSkipCommands = usePlaybackPositionForSkipCommands,
            )
        }
    }
    SkipPanel(
        onDismiss = onDismiss,
        configuration = sheetConfiguration,
        isConfigurationLoaded = isConfigurationLoaded,
        onUpdateConfiguration = onUpdateConfiguration,
        panelRevision = panelRevision,
        getCurrentPositionMs = getCurrentPositionMs,
        currentDurationMs = progressState.totalDurationMillis,
        isPlayerControllerVisible = controllerState.visibility.bottomBar,
    )
}

@Composable
private fun LineSheet(
    episodeState: State<EpisodeState>,
    lines: List<VerticalPlaySourcePanelItem>,
    viewModel: EpisodeViewModel,
    sideSheets: VideoSideSheetScope,
) {
    // With no catalog the line sheet composes nothing.
    val catalog = episodeStateOf(episodeState).currentCatalog
    if (catalog == null) return

    val onBack = remember(sideSheets) { { sideSheets.goBack() } }
    val selectedPlayerCode = episodeStateOf(episodeState).linePanelSelectedPlayerCode
    // Selecting a line sends SelectPlayer with only the code; no tip is attached, unlike the
    // error-panel line switch.
    val onSelectPlayer = remember(viewModel) {
        {
                playerCode: String ->
            viewModel(EpisodeAction.SelectPlayer(playerCode))
        }
    }

    LinePanel(
        onDismissRequest = onBack,
        items = lines,
        selectedPlayerCode = selectedPlayerCode,
        onPlaySourceSelected = onSelectPlayer,
    )
}

@Composable
private fun SpeedSheet(
    speedController: PlaybackSpeedControllerState,
    onGlobalSpeedChangeState: State<((Float) -> Unit)?>,
    viewModel: EpisodeViewModel,
    playerFastSkipLockState: PlayerFastSkipLockState,
    sideSheets: VideoSideSheetScope,
) {
    val onBack = remember(sideSheets) { { sideSheets.goBack() } }
    // Labels come from the float value. Example: a speed of 1 becomes "1.0X" and 1.5 becomes
    // "1.5X".
    val speedUiModels = speedController.speedList.map { speed ->
        val value = speed.toFloat()
        SpeedUiModel(
            label = "${value}X",
            value = value,
        )
    }
    val currentSpeedIndex = speedController.currentIndex
    val onSpeedChange = remember(
        onGlobalSpeedChangeState,
        speedController,
        viewModel,
        playerFastSkipLockState,
    ) {
        { speed: Float ->
            val speedChangeCallback = playerSpeedChangeCallback(
                source = PlayerSpeedChangeSource.SpeedPanel,
                onSpeedChange = onGlobalSpeedChangeState.value,
                dispatch = { action -> viewModel(action) },
            )
            // A caller-provided speed callback takes over the change; only without one is the
            // controller's speed set directly.
            if (speedChangeCallback != null) {
                speedChangeCallback(speed)
            } else {
                speedController.speed = speed
            }
            // Any speed chosen from the panel clears the fast-skip lock, whichever path applied
            // it.
            playerFastSkipLockState.clear()
        }
    }

    SpeedPanel(
        onDismissRequest = onBack,
        list = speedUiModels,
        selectedIndex = currentSpeedIndex,
        onClick = onSpeedChange,
    )
}

@Composable
private fun EpisodeSheet(
    episodeState: State<EpisodeState>,
    viewModel: EpisodeViewModel,
    sideSheets: VideoSideSheetScope,
) {
    // The sheet composes nothing without a catalog or a selection.
    val catalog = episodeStateOf(episodeState).currentCatalog
    if (catalog == null) return

    val selection = episodeStateOf(episodeState).selection ?: return
    val onBack = remember(sideSheets) { { goBackFromSheet(sideSheets) } }
    val onSelectEpisode = remember(viewModel) {
        { uiItem: EpisodeUiItem ->
            selectEpisodeFromSheet(viewModel, uiItem)
        }
    }

    SelectEpisodePanel(
        onBack = onBack,
        lineGroup = catalog,
        selection = selection,
        onEpisodeSelected = onSelectEpisode,
    )
}

// Side-sheet content of the episode player. The danmaku settings callbacks go through the
// EpisodeViewModel extensions declared further down in this file.

private fun episodeStateOf(state: State<EpisodeState>): EpisodeState = state.value

/**
 * Unwraps the render-mode state so the more-sheet reads its current value once.
 */
private fun renderModeStateOf(state: State<RenderModeStore.State?>): RenderModeStore.State? = state.value

private fun goBackFromSheet(scope: VideoSideSheetScope) {
    scope.goBack()
}

/**
 * Sends the chosen episode's name and number; the model decides the switch.
 */
private fun selectEpisodeFromSheet(model: EpisodeViewModel, uiItem: EpisodeUiItem) {
    model.invoke(EpisodeAction.SelectEpisode(uiItem.episodeName, uiItem.episodeNum))
}

@Composable
private fun AutoQualityPanel(
    state: PlaybackState,
    model: EpisodeViewModel,
    onQualitySelected: (VideoQualityUi) -> Unit,
    scope: VideoSideSheetScope,
) {
    // Reset to 0 when the playback state changes. For Playing and Source errors it is overwritten
    // on every composition with the state's own index.
    var selectedQualityIndex by remember(state) { mutableStateOf(0) }
    val qualityOptions: List<QualityOptionUiModel>
    when (val s = state) {
        is PlaybackState.Playing -> {
            selectedQualityIndex = s.selectedQualityIndex
            qualityOptions = s.qualityOptions
        }
        is PlaybackState.Error.Source -> {
            // A negative index from a Source error is clamped. Example: -1 becomes 0.
            selectedQualityIndex = s.selectedQualityIndex.coerceAtLeast(0)
            qualityOptions = s.qualityOptions
        }
        else -> qualityOptions = emptyList()
    }
    val autoQualityMenuItem = state.getAutoQualityMenuItem()
    ResolutionPanel(
        onDismissRequest = remember(scope) { scope::goBack },
        qualities = qualityOptions,
        selectedIndex = concreteSelectedIndex(autoQualityMenuItem, selectedQualityIndex),
        autoItem = autoQualityMenuItem,
        onAutoClick = remember(model) { { model.invoke(EpisodeAction.SelectAutoQuality) } },
        onQualityClick = remember(onQualitySelected) { { option: QualityOptionUiModel -> onQualitySelected(option.quality) } },
    )
}

@Composable
private fun LandscapeMoreSheet(
    player: MediampPlayer,
    progressState: PlayerProgressSliderState,
    sheetVisible: MutableState<Boolean>,
    playbackState: PlaybackState,
    useResumePosition: Boolean,
    renderModeState: State<RenderModeStore.State?>,
    scope: VideoSideSheetScope,
) {
    val effectiveState = renderModeStateOf(renderModeState)
    // Without render-mode state the sheet shows the plain settings page instead of the more panel.
    if (effectiveState == null) {
        SettingsPage(
            steps = VideoPreviewSheetDefaults,
            onBack = remember(scope) { scope::goBack },
        )
        return
    }
    val menuChoice = effectiveState.menuChoice
    val menuAutoSmooth = effectiveState.menuAutoSmooth
    val menuFailedChoice = effectiveState.menuFailedChoice
    val menuSwitching = rememberRenderModeSwitching(effectiveState)
    val rawMenuHint = rememberRenderModeMenuHint(player, true)
    // The hint shown reflects a forced system GL renderer when the state records one.
    val menuHint = withSystemGl(rawMenuHint, effectiveState.forcedGl)
    val sleepText = rememberSleepTimerEntryText()
    val audioTrackMenu = rememberAudioTrackMenu(player)
    val totalDurationMillis = progressState.totalDurationMillis
    LandscapeMorePanel(
        onDismissRequest = remember(scope) { scope::goBack },
        renderModeChoice = menuChoice,
        supported = menuAutoSmooth,
        onRenderModeChoiceChange = remember { ::selectRenderModeChoice },
        lastChoice = menuFailedChoice,
        switching = menuSwitching,
        hint = menuHint,
        sleepTimerText = sleepText,
        onSleepTimerClick = remember(scope, sheetVisible) { {
            // Goes back first, then raises the sleep-timer flag, so the sheet closes before the
            // sleep-timer panel opens.
            scope.goBack()
            sheetVisible.setTrue()
        } },
        audioTrackMenu = audioTrackMenu,
        onAudioTrackSelect = remember(player) {
            { index: Int -> (player as? PlayerAudioTrackAware)?.selectAudioTrack(index) }
        },
        currentPosition = remember(
            playbackState,
            progressState,
            useResumePosition,
        ) {
            {
                panelPositionMs(
                    playbackState = playbackState,
                    observedPositionMs = progressState.currentPositionMillis,
                    durationMs = progressState.totalDurationMillis,
                    usePlaybackPositionForSkipCommands = useResumePosition,
                )
            }
        },
        duration = totalDurationMillis,
    )
}

@Composable
private fun DanmakuSettingsSheet(
    model: EpisodeViewModel,
    player: MediampPlayer,
    episodeState: State<EpisodeState>,
    wordAddDialogVisible: MutableState<Boolean>,
    scope: VideoSideSheetScope,
) {
    // All danmaku fields are read from the current state on each composition; changes from the
    // model recompose the panel.
    val config = episodeStateOf(episodeState).danmaku.config
    val blockedWords = episodeStateOf(episodeState).danmaku.blockedWords
    val blockedWordsEnabled = episodeStateOf(episodeState).danmaku.blockedWordsEnabled
    val blockedWordAddConfirmation = episodeStateOf(episodeState).danmaku.blockedWordAddConfirmation
    val typeBlock = episodeStateOf(episodeState).danmaku.typeBlock
    val blockedAuthors = episodeStateOf(episodeState).danmaku.blockedAuthors
    DanmakuSettingsPanel(
        remember(scope) { { scope.onGoBack() } },
        config,
        remember(model) { { newConfig: DanmakuConfig -> model.onDanmakuConfigUpdate(newConfig) } },
        player,
        blockedWords,
        blockedWordsEnabled,
        blockedWordAddConfirmation,
        remember(model) { { enabled: Boolean -> model.onBlockedWordsFilterChanged(wordAddDialogVisible, enabled) } },
        remember(model) { { enabled: Boolean -> model.onSetBlockedWordsEnabled(enabled) } },
        remember(model) { { input: String -> model.onAddBlockedWord(input) } },
        remember(model) { { word: String -> model.onRemoveBlockedWord(word) } },
        typeBlock,
        remember(model) {
            { type: DanmakuBlockType, enabled: Boolean -> model.onDanmakuTypeBlockedChanged(type, enabled) }
        },
        blockedAuthors,
        remember(model) { { model.onRefreshBlockedAuthors() } },
        remember(model) { { id: String -> model.onUnblockAuthor(id) } },
        remember(model) { { model.onResetDanmakuSettings() } },
    )
}

private fun VideoSideSheetScope.onGoBack() = goBack()

private fun EpisodeViewModel.onDanmakuConfigUpdate(config: DanmakuConfig) =
    invoke(EpisodeAction.UpdateDanmakuConfig(config))

private fun EpisodeViewModel.onBlockedWordsFilterChanged(
    isSwitchingBlockedWordsFilter: MutableState<Boolean>,
    enabled: Boolean,
) {
    // The flag is set before the refresh, so the panel and blur show at once. Turning it off only
    // clears the flag without refreshing.
    isSwitchingBlockedWordsFilter.value = enabled
    if (enabled) {
        invoke(EpisodeAction.RefreshDanmakuBlockedWords)
    }
}

private fun EpisodeViewModel.onSetBlockedWordsEnabled(enabled: Boolean) =
    invoke(EpisodeAction.SetDanmakuBlockedWordsEnabled(enabled))

private fun EpisodeViewModel.onAddBlockedWord(input: String) =
    invoke(EpisodeAction.AddDanmakuBlockedWord(input))

private fun EpisodeViewModel.onRemoveBlockedWord(word: String) =
    invoke(EpisodeAction.RemoveDanmakuBlockedWord(word))

private fun EpisodeViewModel.onDanmakuTypeBlockedChanged(
    type: DanmakuBlockType,
    blocked: Boolean,
) = invoke(EpisodeAction.SetDanmakuTypeBlocked(type, blocked))

private fun EpisodeViewModel.onRefreshBlockedAuthors() =
    invoke(EpisodeAction.RefreshDanmakuBlockedAuthors)

private fun EpisodeViewModel.onUnblockAuthor(id: String) =
    invoke(EpisodeAction.UnblockDanmakuAuthor(id))

private fun EpisodeViewModel.onResetDanmakuSettings() =
    invoke(EpisodeAction.ResetDanmakuSettings)

private fun MutableState<Boolean>.setTrue() {
    value = true
}

private fun EpisodeViewModel.onPlaybackStarted(sessionKey: String) =
    invoke(EpisodeAction.InternalMarkDanmakuPlaybackStarted(sessionKey))

/**
 * Decides whether danmaku hides behind an open sheet. Force-show beats force-hide. Otherwise
 * danmaku hides for any open sheet except the danmaku and report pages. Example: Speed open, no
 * forcing, gives true; no sheet gives false.
 */
internal fun isDanmakuHiddenBySideSheet(
    activeSheet: VideoPreviewSheet?,
    shouldForceHide: Boolean,
    shouldForceShow: Boolean,
): Boolean {
    if (shouldForceShow) return false
    if (shouldForceHide) return true
    return activeSheet != null &&
        activeSheet != VideoPreviewSheet.Danmaku &&
        activeSheet != VideoPreviewSheet.DanmakuReport
}

/**
 * Order matters: an ad-gate overlay wins, then Preparing shows Loading with its stuck level, then
 * buffering or loading show Buffering. Initializing shows Loading only when no cover picture is
 * visible. Example: initializing with a rendered frame and nothing else gives null.
 */
internal fun landscapePlayerWaitingOverlay(
    playback: PlaybackState,
    isBuffering: Boolean,
    isLoading: Boolean,
    isInitializing: Boolean,
    isCoverVisible: Boolean,
): CenterOverlayState? {
    val gateState = adGateCenterOverlayState(playback)
    if (gateState != null) return gateState
    return when {
        playback is PlaybackState.Preparing -> CenterOverlayState.Loading(playback.stuckLevel)
        isBuffering -> CenterOverlayState.Buffering
        isLoading -> CenterOverlayState.Buffering
        isInitializing && !isCoverVisible -> CenterOverlayState.Loading()
        else -> null
    }
}

/**
 * Merges loading and initializing into one flag before asking startupCoverVisible, so either one
 * counts the same.
 */
internal fun landscapeStartupCoverVisible(
    isPreparing: Boolean,
    isLoading: Boolean,
    isInitializing: Boolean,
    isStartupCoverDismissed: Boolean,
): Boolean =
    startupCoverVisible(
        isPreparing,
        isLoading || isInitializing,
        isStartupCoverDismissed,
    )

/**
 * Example: WideFull with the flag false allows auto-hide; NarrowFull, or any mode with the flag
 * true, does not.
 */
internal fun playerAutoHideController(
    screenMode: ScreenMode,
    isFastSkipLockPinned: Boolean,
): Boolean =
    screenMode != ScreenMode.NarrowFull && !isFastSkipLockPinned

/**
 * WideFull always uses the default PiP ratio. Other modes use the ratio of the video bounds, or
 * the default when those bounds yield none, for example Rect.Zero before the first layout.
 */
@Composable
internal fun rememberPipAspectRatio(
    screenMode: ScreenMode,
    videoViewBounds: State<Rect>,
): State<PipAspectRatio> {
    val videoAspectRatio = remember(videoViewBounds) {
        derivedStateOf { PipAspectRatio.fromRect(videoViewBounds.value) ?: PipAspectRatio.Default }
    }
    return remember(screenMode, videoAspectRatio) {
        derivedStateOf {
            if (screenMode == ScreenMode.WideFull) PipAspectRatio.Default else videoAspectRatio.value
        }
    }
}

// Publishes the source bounds only once they have stopped changing for 250 ms.
@Composable
internal fun rememberSettledPipSourceRect(bounds: () -> Rect): State<Rect> {
    // Starts at Rect.Zero until the first bounds have settled.
    val settledRect = remember { mutableStateOf(Rect.Zero) }
    val boundsProvider by rememberUpdatedState(bounds)
    LaunchedEffect(Unit) {
        // rememberUpdatedState lets the effect always read the latest bounds lambda without
        // restarting. Example: bounds changing at 0, 100 and 200 ms publish only the last value,
        // at about 450 ms.
        snapshotFlow { boundsProvider() }
            .debounce(250)
            .distinctUntilChanged()
            .collect { settledRect.value = it }
    }
    return settledRect
}

/**
 * Example: the report sheet shown in a non-expanded player is not blurred; the blocked-words panel
 * blurs regardless of expansion.
 */
internal fun isPlayerContentBackdropBlurred(isWidePanelShowing: Boolean, isVideoSheetVisible: Boolean, isVideoSheetBlurEnabled: Boolean): Boolean = isWidePanelShowing || (isVideoSheetVisible && isVideoSheetBlurEnabled)

/**
 * Either a video sheet or the source panel makes the modal layer count as visible.
 */
internal fun isPlayerContentModalLayerVisible(isVideoSheetVisible: Boolean, isSourcePanelShowing: Boolean): Boolean = isVideoSheetVisible || isSourcePanelShowing
