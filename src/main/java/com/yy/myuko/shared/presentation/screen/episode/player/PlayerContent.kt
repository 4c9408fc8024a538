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
import org.tallator.mediamp.MediampPlayer
import org.tallator.mediamp.PlaybackState as MediampPlaybackState

// Controller chrome stays visible while hiding is off, a bar or slider is shown, or it is forced on
private fun isControllerChromeVisible(
    controllerState: PlayerControllerState,
    canHide: State<Boolean>,
    forceShow: State<Boolean>,
): Boolean {
    return !canHide.value || controllerState.visibility.bottomBar ||
        controllerState.visibility.detachedSlider || forceShow.value
}

/**
 * Both checks must hold: a PAUSED state alone is not enough if the player still counts as playing
 * or stalled.
 */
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
    // Until media properties are known the duration is taken as 0, and dropsSeekCommit decides
    // with that 0.
    val durationMillis = player.mediaProperties.value?.durationMillis ?: 0L
    if (dropsSeekCommit(playbackState, durationMillis, pendingErrorResume)) {
        // The seek is dropped, so the commit settles right away
        commit.settle()
    } else {
        // The commit stays pending until SeekTo reports a result, so it settles exactly once on
        // either path.
        model.invoke(
            EpisodeAction.SeekTo(
                commit.positionMillis,
                onResult = { commit.settle() },
            ),
        )
    }
}

private fun volumeLevelController(context: Context): LevelController {
    return context.audioManager.asLevelController(StreamType.MUSIC)
}

private fun brightnessLevelController(context: Context): LevelController {
    // With no brightness manager the no-op controller is used, so brightness gestures change
    // nothing instead of failing.
    return context.brightnessManager?.asLevelController() ?: NoOpLevelController
}

private fun isDanmakuHiddenBySheets(
    wideScreen: Boolean,
    currentSheetName: State<String>,
    overlayShown: MutableState<Boolean>,
    menuShown: MutableState<Boolean>,
): Boolean {
    // A sheet name that matches no VideoPreviewSheet entry gives a null sheet, and that null is
    // passed on as is.
    val sheet = VideoPreviewSheet.entries.firstOrNull { it.name == currentSheetName.value }
    // An open overlay or menu counts the same as either of them alone.
    return isDanmakuHiddenBySideSheet(sheet, overlayShown.value || menuShown.value, wideScreen)
}

private fun togglePlaybackByUser(
    inputPlaybackController: DanmakuInputPlaybackController,
    player: MediampPlayer,
    model: EpisodeViewModel,
    source: String,
) {
    // The input controller is told of the toggle before the player pauses or resumes.
    inputPlaybackController.onPlaybackToggledByUser()
    player.togglePauseByUser(source, true) { action -> model.invoke(action) }
}

@Composable
private fun RowScope.PlayerContentTopBar(
    title: String,
    onBack: () -> Unit,
    model: EpisodeViewModel,
    uiState: State<EpisodeState>,
    pipAspectRatio: State<PipAspectRatio>,
    sideSheets: VideoSideSheetsController,
    videoBounds: MutableState<Rect>,
    renderModeState: State<RenderModeStore.State?>,
) {
    val pipSupported = uiState.value.isPipSupported
    val castAvailable = uiState.value.isCastAvailable
    val wideFull = uiState.value.screenMode == ScreenMode.WideFull
    // The lambda reads uiState, videoBounds and pipAspectRatio through their State holders when
    // tapped, so it sends the latest values without being rebuilt on each change.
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
            // This remember runs only in this branch, so the lambda is dropped when the branch is
            // left and created anew when it is entered again.
            remember(sideSheets) {
                { sideSheets.navigateTo(VideoPreviewSheet.Settings) }
            }
        } else {
            null
        }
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
