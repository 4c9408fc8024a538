/*
 * Five composables each fill one player side sheet: they read the current episode state, build the
 * options for a panel, and turn the panel's callbacks into EpisodeAction dispatches on the view
 * model. Each callback lambda is remembered, keyed on the objects it captures, so a panel gets the
 * same reference across recompositions until one of those objects changes. LineSheet and
 * EpisodeSheet draw nothing until a catalog exists, and EpisodeSheet also waits for a selection.
 * SkipSheet alone drives the shared side-sheet visibility flag, and SpeedSheet clears the
 * fast-skip lock after every speed change.
 */
package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.yy.myuko.feature.videoplayer.ui.PlaybackSpeedControllerState
import com.yy.myuko.feature.videoplayer.ui.PlayerControllerState
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.feature.videoplayer.ui.progress.PlayerProgressSliderState
import com.yy.myuko.feature.videoplayer.ui.sheet.VideoSideSheetScope
import com.yy.myuko.feature.videoplayer.ui.sheet.VideoSideSheetsController
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.currentCatalog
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
import com.yy.myuko.shared.presentation.screen.episode.selection
import kotlinx.coroutines.flow.MutableStateFlow
import org.openani.mediamp.features.AspectRatioMode
import org.openani.mediamp.features.VideoAspectRatio

// Side-sheet contents of the episode player: aspect ratio, skip, line, speed and episode.
@Composable
private fun AspectRatioSheet(
    ratio: VideoAspectRatio?,
    viewModel: EpisodeViewModel,
    sideSheets: VideoSideSheetScope,
) {
    // Without a player aspect-ratio feature, fall back to a fixed FIT mode.
    val modeFlow = ratio?.mode ?: remember { MutableStateFlow(AspectRatioMode.FIT) }
    // Collecting the flow recomposes this sheet whenever the mode emits, so the highlighted mode
    // follows the flow's value.
    val mode by modeFlow.collectAsState()
    val onBack = remember(sideSheets) { { sideSheets.goBack() } }
    // The new mode is only dispatched here, so the panel shows it once the collected flow reports
    // it.
    val onModeChange = remember(viewModel) {
        { newMode: AspectRatioMode ->
            viewModel(EpisodeAction.SetAspectRatioMode(newMode))
        }
    }
    AspectRatioPanel(
        onBack = onBack,
        currentMode = mode,
        onModeChange = onModeChange,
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
    // Keyed on Unit, this runs once when the sheet enters composition. The dispose step clears the
    // flag when the sheet leaves, so the flag is true only while the skip sheet is shown; without
    // it the flag would stay set after closing.
    DisposableEffect(Unit) {
        setSideSheetVisible(sideSheetVisibleState, visible = true)
        onDispose {
            setSideSheetVisible(sideSheetVisibleState, visible = false)
        }
    }
    // Unlike the other sheets, which step back within the side-sheet scope, dismissing here closes
    // the side sheet through the controller.
    val onDismiss = remember(controller) {
        { controller.closeSideSheet() }
    }
    // Any state that is not Active casts to null, which yields the default configuration, a
    // not-loaded flag and revision 0 below.
    val activeState = currentEpisodeState(episodeState) as? EpisodeState.Active
    val sheetConfiguration = activeState?.skip?.configuration ?: SkipConfiguration.default
    // Comparing with true turns a missing skip state into false rather than null.
    val isConfigurationLoaded = activeState?.skip?.isLoaded() == true
    val onUpdateConfiguration = remember(viewModel) {
        { update: SkipConfigurationUpdate ->
            viewModel(EpisodeAction.UpdateSkipConfiguration(update))
        }
    }
    val panelRevision = activeState?.skip?.configurationRevision ?: 0L
    // This is passed as a function rather than a value so the position is read when the panel
    // calls it, not at composition. It is re-created only when one of the three captured inputs
    // changes.
    val getCurrentPositionMs = remember(playbackState, progressState, usePlaybackPositionForSkipCommands) {
        {
            // The slider's observed position and duration go in together with the flag, and
            // panelPositionMs decides which position is returned.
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
    lines: List<Any>,
    viewModel: EpisodeViewModel,
    sideSheets: VideoSideSheetScope,
) {
    // The catalog is only tested for null; the rows come from the lines parameter.
    val catalog = currentEpisodeState(episodeState).currentCatalog
    if (catalog == null) return

    val onBack = remember(sideSheets) { { sideSheets.goBack() } }
    // This is read again on every recomposition, so the panel highlights the player code held in
    // the latest state.
    val selectedPlayerCode = currentEpisodeState(episodeState).linePanelSelectedPlayerCode
    val onSelectPlayer = remember(viewModel) {
        {
                playerCode: String ->
            viewModel(EpisodeAction.SelectPlayer(playerCode))
        }
    }

    LinePanel(
        onBack = onBack,
        lines = lines,
        selectedPlayerCode = selectedPlayerCode,
        onSelectPlayer = onSelectPlayer,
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
    // Each speed becomes a float and its label; for example, 1.5 gives "1.5X" and 2 gives "2.0X",
    // because Float formatting keeps the decimal.
    val speedUiModels = speedController.speedList.map { speed ->
        val value = speed.toFloat()
        SpeedUiModel(
            label = "${value}X",
            value = value,
        )
    }
    // Because map keeps order, this index points at the same entry in speedUiModels as in
    // speedList.
    val currentSpeedIndex = speedController.currentIndex
    // The key is the State holder, and its value is read inside the lambda, so each call uses the
    // latest callback without rebuilding the lambda.
    val onSpeedChange = remember(
        onGlobalSpeedChangeState,
        speedController,
        viewModel,
        playerFastSkipLockState,
    ) {
        { speed: Float ->
            val speedChangeCallback = playerSpeedChangeCallback(
                source = PlayerSpeedChangeSource.SpeedPanel,
                activeCallback = onGlobalSpeedChangeState.value,
                dispatch = { action -> viewModel(action) },
            )
            // When a callback comes back, the change goes through it; otherwise the speed is
            // written straight to the controller.
            if (speedChangeCallback != null) {
                speedChangeCallback(speed)
            } else {
                speedController.speed = speed
            }
            // This runs on both branches, so any speed picked in the panel drops the fast-skip
            // lock.
            playerFastSkipLockState.clear()
        }
    }

    SpeedPanel(
        onBack = onBack,
        speedOptions = speedUiModels,
        currentSpeedIndex = currentSpeedIndex,
        onSpeedChange = onSpeedChange,
    )
}

@Composable
private fun EpisodeSheet(
    episodeState: State<EpisodeState>,
    viewModel: EpisodeViewModel,
    sideSheets: VideoSideSheetScope,
) {
    val catalog = currentEpisodeState(episodeState).currentCatalog
    if (catalog == null) return

    // A missing selection also ends the sheet early, so the panel appears only with both a catalog
    // and a selection.
    val selection = currentEpisodeState(episodeState).selection ?: return
    // Back goes through onEpisodeSheetBack instead of calling goBack directly.
    val onBack = remember(sideSheets) { { onEpisodeSheetBack(sideSheets) } }
    val onSelectEpisode = remember(viewModel) {
        { uiItem: EpisodeUiItem ->
            onEpisodeSelected(viewModel, uiItem)
        }
    }

    SelectEpisodePanel(
        onBack = onBack,
        lineGroup = catalog,
        selection = selection,
        onEpisodeSelected = onSelectEpisode,
    )
}
