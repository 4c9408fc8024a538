/*
 * Composable pieces of the episode player screen, built around an EpisodeViewModel and a
 * PlayerControllerState. The center overlay layer turns each overlay button into an EpisodeAction
 * sent to the view model, and reads the current EpisodeState through episodeStateOf(uiState)
 * inside the callbacks, so a click acts on the state at click time. The controls row shows lock
 * buttons and writes the shared isLocked flag of the controller state, which the rest of the
 * player reads.
 */
package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.visible
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.Platform
import com.yy.myuko.core.system.localPlatform
import com.yy.myuko.feature.videoplayer.VideoPreviewSheet
import com.yy.myuko.feature.videoplayer.ui.PlayerControllerState
import com.yy.myuko.feature.videoplayer.ui.sheet.VideoSideSheetsController
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.component.CenterOverlayState
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerCenterOverlay
import com.yy.myuko.shared.presentation.screen.episode.component.PlayerTipController
import com.yy.myuko.shared.presentation.screen.episode.component.SwitchCoverHoldFrame
import com.yy.myuko.shared.presentation.screen.episode.component.switchCoverOverlayAlpha
import com.yy.myuko.shared.presentation.screen.episode.component.switchToNextLineFromErrorPanel
import com.yy.myuko.shared.presentation.screen.episode.canSwitchSource
import com.yy.myuko.shared.presentation.screen.episode.currentCatalog
import com.yy.myuko.shared.presentation.screen.episode.errorPanelTriedLines
import com.yy.myuko.shared.presentation.screen.episode.selection
import com.yy.myuko.shared.presentation.screen.episode.isLocalCacheSource
import com.yy.myuko.shared.presentation.screen.episode.menuQualityOptions

/**
 * Tagged logger for the retry path; in this file only the overlay's onRetry callback writes to it,
 * with the overlay, playback and player state class names.
 */
private val PlayerRetryTraceLogger: Logger = Logger.withTag("PlayerRetryTrace")

/**
 * Shows content only while the given State holds true.
 */
@Composable
private fun conditionalContent(
    state: State<Boolean>,
    content: @Composable () -> Unit,
) {
    // The value is read during composition, so a change to the State recomposes this call and adds
    // or removes the content.
    if (state.value) {
        content()
    }
}

/**
 * Wires one PlayerCenterOverlay to the view model, the tip controller and the side sheets, and
 * passes the immersive flag to decide which actions are shown.
 */
@Composable
private fun playerCenterOverlayLayer(
    playbackState: PlaybackState,
    sheetController: VideoSideSheetsController,
    isImmersive: Boolean,
    overlayState: CenterOverlayState,
    switchCoverHoldFrame: SwitchCoverHoldFrame,
    transientOverlayState: CenterOverlayState,
    playerContentState: State<org.openani.mediamp.PlaybackState>,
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
    // In immersive mode the replay trial and switch resource actions are hidden, and retry follows
    // supportsImmersive. The line switch action follows canSwitchSource from the state read at
    // composition time.
    PlayerCenterOverlay(
        state = overlayState,
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // The alpha is computed inside the graphics layer block, so the overlay fades with
                // the switch-cover hold frame without changing its layout. Visibility is set
                // separately and is false while the transient overlay is Paused.
                alpha = switchCoverOverlayAlpha(overlayState, switchCoverHoldFrame)
            }
            .visible(transientOverlayState !is CenterOverlayState.Paused),
        onRetry = {
            PlayerRetryTraceLogger.i {
                "onRetry click overlay=${transientOverlayState::class.simpleName} playback=${playbackState::class.simpleName} player=${playbackStateOf(playerContentState)}"
            }
            viewModel.invoke(EpisodeAction.PlayClicked)
        },
        onSwitchLineFromErrorPanel = {
            switchToNextLineFromErrorPanel(
                catalog = episodeStateOf(uiState).currentCatalog,
                playerCode = episodeStateOf(uiState).selection?.playerCode,
                playerProfile = playerProfile,
                switchLine = { code, tip ->
                    viewModel.invoke(EpisodeAction.SelectPlayer(code, tip))
                },
                showTip = playerTipController::show,
                triedLineCodes = episodeStateOf(uiState).errorPanelTriedLines,
                selection = episodeStateOf(uiState).selection,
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
        positionMs = playbackPositionOf(playbackPosition),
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

/**
 * Lays out two lock buttons at opposite ends of the row.
 */
@Composable
private fun controlsRow(
    state: PlayerControllerState,
    rowScope: RowScope,
) {
    // gestureLock controls whether either lock button may appear.
    val showLock = state.visibility.gestureLock

    // The unlock button shows only when gesture lock is enabled and the controls are locked. Its
    // click sets isLocked to false directly, with no other step.
    rowScope.AnimatedVisibility(visible = showLock && state.isLocked) {
        IconButton(
            onClick = { state.isLocked = false },
            content = { Icon(imageVector = Icons.Filled.Lock, contentDescription = null) },
        )
    }

    // Modifier.weight exists only in RowScope, so it is reached through with(rowScope). The spacer
    // takes the leftover width and pushes the second button to the far end of the row.
    Spacer(with(rowScope) { Modifier.weight(1f) })

    // Unlike the first button, this one depends only on gestureLock, so it stays visible whether
    // or not the controls are locked. Its click and icon are handled by clearControlsLock and
    // lockIconContent.
    rowScope.AnimatedVisibility(visible = state.visibility.gestureLock) {
        IconButton(
            onClick = { clearControlsLock(state) },
            content = { lockIconContent(state) },
        )
    }
}
