package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Rect
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import com.yy.myuko.feature.videoplayer.VideoPreviewSheet
import com.yy.myuko.feature.videoplayer.ui.pip.PipAspectRatio
import com.yy.myuko.feature.videoplayer.ui.sheet.VideoSideSheetScope
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockType
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ScreenMode
import com.yy.myuko.shared.presentation.screen.episode.component.CenterOverlayState
import com.yy.myuko.shared.presentation.screen.episode.component.adGateCenterOverlayState
import com.yy.myuko.shared.presentation.screen.episode.component.startupCoverVisible
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

private fun VideoSideSheetScope.onGoBack() = goBack()

private fun EpisodeViewModel.onDanmakuConfigUpdate(config: DanmakuConfig) =
    invoke(EpisodeAction.UpdateDanmakuConfig(config))

private fun EpisodeViewModel.onBlockedWordsFilterChanged(
    isSwitchingBlockedWordsFilter: MutableState<Boolean>,
    enabled: Boolean,
) {
    // The flag follows every toggle, but the word list is refreshed only when the filter is turned
    // on.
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

internal fun isDanmakuHiddenBySideSheet(
    activeSheet: VideoPreviewSheet?,
    shouldForceHide: Boolean,
    shouldForceShow: Boolean,
): Boolean {
    // Force-show takes priority over force-hide when both are set.
    if (shouldForceShow) return false
    if (shouldForceHide) return true
    // The Danmaku and DanmakuReport sheets leave danmaku visible; any other open sheet hides it.
    return activeSheet != null &&
        activeSheet != VideoPreviewSheet.Danmaku &&
        activeSheet != VideoPreviewSheet.DanmakuReport
}

internal fun landscapePlayerWaitingOverlay(
    playback: PlaybackState,
    isBuffering: Boolean,
    isLoading: Boolean,
    isInitializing: Boolean,
    isCoverVisible: Boolean,
): CenterOverlayState? {
    // An ad-gate overlay overrides every loading or buffering state.
    val gateState = adGateCenterOverlayState(playback)
    if (gateState != null) return gateState
    return when {
        // Preparing is checked before the buffering flags so its stuck level is shown.
        playback is PlaybackState.Preparing -> CenterOverlayState.Loading(playback.stuckLevel)
        isBuffering -> CenterOverlayState.Buffering
        isLoading -> CenterOverlayState.Buffering
        // While the startup cover is showing it already covers initialization, so no spinner is
        // drawn over it.
        isInitializing && !isCoverVisible -> CenterOverlayState.Loading()
        else -> null
    }
}

/**
 * Loading and initializing count as one busy signal for the cover.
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
 * Controls never auto-hide in NarrowFull or while the fast-skip lock is pinned.
 */
internal fun playerAutoHideController(
    screenMode: ScreenMode,
    isFastSkipLockPinned: Boolean,
): Boolean =
    screenMode != ScreenMode.NarrowFull && !isFastSkipLockPinned

@Composable
internal fun rememberPipAspectRatio(
    screenMode: ScreenMode,
    videoViewBounds: State<Rect>,
): State<PipAspectRatio> {
    val videoAspectRatio = remember(videoViewBounds) {
        derivedStateOf { PipAspectRatio.fromRect(videoViewBounds.value) }
    }
    // WideFull always uses the default ratio and ignores the video bounds.
    return remember(screenMode, videoAspectRatio) {
        derivedStateOf {
            if (screenMode == ScreenMode.WideFull) PipAspectRatio.default else videoAspectRatio.value
        }
    }
}

// Publishes the source bounds only once they have stopped changing for 250 ms.
@Composable
internal fun rememberSettledPipSourceRect(bounds: () -> Rect): State<Rect> {
    // Stays Rect.Zero until the first value has been stable for 250 ms.
    val settledRect = remember { mutableStateOf(Rect.Zero) }
    val boundsProvider by rememberUpdatedState(bounds)
    // Keyed on Unit so the collector lives as long as the composition; rememberUpdatedState lets
    // it read the newest lambda without restarting and losing the debounce window.
    LaunchedEffect(Unit) {
        snapshotFlow { boundsProvider() }
            .debounce(250)
            .distinctUntilChanged()
            .collect { settledRect.value = it }
    }
    return settledRect
}

internal fun isPlayerContentBackdropBlurred(isWidePanelShowing: Boolean, isVideoSheetVisible: Boolean, isVideoSheetBlurEnabled: Boolean): Boolean = isWidePanelShowing || (isVideoSheetVisible && isVideoSheetBlurEnabled)

internal fun isPlayerContentModalLayerVisible(isVideoSheetVisible: Boolean, isSourcePanelShowing: Boolean): Boolean = isVideoSheetVisible || isSourcePanelShowing
