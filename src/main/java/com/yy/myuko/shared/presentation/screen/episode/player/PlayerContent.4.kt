package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.yy.myuko.feature.videoplayer.SideSheets
import com.yy.myuko.feature.videoplayer.VideoPreviewSheet
import com.yy.myuko.feature.videoplayer.VideoPreviewSheetDefaults
import com.yy.myuko.feature.videoplayer.data.MediaCacheProgressInfo
import com.yy.myuko.feature.videoplayer.ui.PlaybackSpeedControllerState
import com.yy.myuko.feature.videoplayer.ui.PlayerControllerState
import com.yy.myuko.feature.videoplayer.ui.gesture.GestureFamily
import com.yy.myuko.feature.videoplayer.ui.gesture.LevelController
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.feature.videoplayer.ui.progress.MediaProgressSlider
import com.yy.myuko.feature.videoplayer.ui.progress.PlayerProgressSliderState
import com.yy.myuko.feature.videoplayer.ui.progress.ProgressMarkerRange
import com.yy.myuko.feature.videoplayer.ui.sheet.VideoSideSheetsController
import com.yy.myuko.shared.domain.playback.model.toAbsoluteMarkerRanges
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlayLocked
import com.yy.myuko.shared.presentation.res.icon.PlayUnlocked
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import com.yy.myuko.shared.presentation.screen.episode.fullscreenQualityLabel
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.showNextEpisode
import com.yy.myuko.shared.presentation.screen.episode.showPlaySource
import com.yy.myuko.shared.presentation.screen.episode.showResolution
import com.yy.myuko.shared.presentation.screen.episode.showSelectEpisode
import org.tallator.mediamp.MediampPlayer
import org.tallator.mediamp.features.VideoAspectRatio

/**
 * Only flips the lock flag. Whatever the lock blocks is handled by readers of isLocked.
 */
private fun toggleControllerLock(controlState: PlayerControllerState) {
    controlState.isLocked = !controlState.isLocked
}

@Composable
private fun ControllerLockIcon(controlState: PlayerControllerState) {
    // Tint is Unspecified, so the icon keeps its own colors. The content description stays the
    // same whether the controller is locked or not.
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
    isPlaying: Boolean,
    family: GestureFamily,
    speedState: PlaybackSpeedControllerState,
    onSelect: (VideoScalingMode) -> Unit,
    onBack: () -> Unit,
    isSkipEnabled: Boolean,
    isDanmakuSheetEnabled: Boolean,
    sheetsController: VideoSideSheetsController,
    onControlAction: (String) -> Unit,
    bottomContent: @Composable RowScope.() -> Unit,
    model: EpisodeViewModel,
    onDanmakuInput: (() -> Unit) -> Unit,
    danmakuController: DanmakuInputPlaybackController?,
    levelState: State<LevelController>,
    episodeState: State<EpisodeState>,
) {
    // These reads happen during composition, so any change to episodeState or levelState
    // recomposes the whole bottom bar.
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

    // Arguments are positional, so their order must match PlayerBottomBar's parameters exactly.
    // Several lambdas share the type () -> Unit, so swapping two of them still compiles but wires
    // a button to the wrong action.
    PlayerBottomBar(
        player,
        controlState,
        isPlaying,
        family,
        progressState,
        speedState,
        controller,
        onSelect,
        onBack,
        isSkipEnabled,
        {
            // When the danmaku sheet is disabled, this click does nothing instead of opening a
            // sheet.
            if (isDanmakuSheetEnabled) {
                sheetsController.navigateTo(VideoPreviewSheet.Danmaku)
            }
        },
        { onControlAction("full_bottom") },
        showNextEpisode,
        danmakuOn,
        isDanmakuSheetEnabled,
        showPlaySource,
        showSelectEpisode,
        showResolution,
        fullscreenQuality,
        bottomContent,
        progressMarkers ?: emptyList(),
        { model.invoke(EpisodeAction.NextEpisode) },
        { model.invoke(EpisodeAction.ToggleDanmaku) },
        {
            // Input opens only when the danmaku sheet is enabled. The callback resumes danmaku
            // once input finishes, and does nothing if there is no controller.
            if (isDanmakuSheetEnabled) {
                onDanmakuInput { danmakuController?.resume() }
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
    // Markers are null when the state is not Active or has no skip configuration, and then fall
    // back to an empty list. Each range keeps its first and last values as the marker's start and
    // end.
    val progressMarkers = (episodeState.value as? EpisodeState.Active)?.skip?.configuration
        ?.toAbsoluteMarkerRanges(progressState.totalDurationMillis)
        ?.map { ProgressMarkerRange(it.first, it.last) }

    // The cache progress provider always returns the empty value, so this slider never shows
    // cached ranges.
    MediaProgressSlider(
        progressState,
        { MediaCacheProgressInfo.Companion.empty },
        additionalContent = sliderContent,
        progressMarkerRanges = progressMarkers ?: emptyList(),
    )
}

@Composable
private fun PlayerControllerSideSheets(
    sheetsVisibleState: State<Boolean>,
    playerControllerState: PlayerControllerState,
    sheetsController: VideoSideSheetsController,
    sheetHeader: @Composable (String) -> Unit,
    aspectRatio: VideoAspectRatio,
    model: EpisodeViewModel,
    playbackState: PlaybackState,
    progressState: PlayerProgressSliderState,
    isSeeking: Boolean,
    pendingSheetState: MutableState<Boolean>,
    episodeState: State<EpisodeState>,
    episodeItems: List<*>,
    speedState: PlaybackSpeedControllerState,
    levelState: State<LevelController>,
    fastSkipLockState: PlayerFastSkipLockState,
    onDanmakuInput: (() -> Unit) -> Unit,
    player: MediampPlayer,
    playerSheetState: MutableState<Boolean>,
    progressDragState: State<Boolean>,
    episodeSheetCacheEnabledState: MutableState<Boolean>,
    sideSheetsShownState: MutableState<Boolean>,
) {
    // The sheets leave composition when hidden, so any state they remember internally is dropped
    // and rebuilt the next time they open.
    if (sheetsVisibleState.value) {
        // Sheet contents are positional slots, so their order must match the SideSheets
        // parameters.
        VideoPreviewSheetDefaults.SideSheets(
            playerControllerState,
            sheetsController,
            Modifier,
            { AspectRatioSideSheet(aspectRatio, model) },
            {
                PlaybackProgressSideSheet(
                    sheetsController,
                    model,
                    playbackState,
                    progressState,
                    isSeeking,
                    playerControllerState,
                    pendingSheetState,
                    episodeState,
                )
            },
            { EpisodeListSideSheet(episodeState, episodeItems, model) },
            { SpeedSideSheet(speedState, levelState, model, fastSkipLockState) },
            { EpisodeSideSheet(episodeState, model) },
            { PlaybackSideSheet(playbackState, model, onDanmakuInput) },
            {
                PlayerSideSheet(
                    player,
                    progressState,
                    playerSheetState,
                    playbackState,
                    isSeeking,
                    progressDragState,
                )
            },
            { MediaSideSheet(model, player, episodeState, episodeSheetCacheEnabledState) },
            sheetHeader,
        )
        // SideEffect runs after every successful recomposition while the sheets are visible, not
        // only the first time, so onSideSheetsShown must tolerate repeated calls with the same
        // state.
        SideEffect {
            onSideSheetsShown(sideSheetsShownState)
        }
    }
}
