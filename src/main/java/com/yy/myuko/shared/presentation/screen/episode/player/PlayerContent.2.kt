package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import com.yy.myuko.core.ui.foundation.theme.OnDarkSurface
import com.yy.myuko.feature.videoplayer.ui.PlayerControllerState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import com.yy.myuko.shared.presentation.screen.episode.component.CenterOverlayState
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputBar
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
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
import com.yy.myuko.shared.presentation.screen.episode.videoDetailData
import com.yy.myuko.shared.presentation.screen.episode.widget.EpisodeVideo
import org.tallator.mediamp.MediampPlayer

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
    boundsState: MutableState<Rect?>,
    episodeState: State<out EpisodeState>,
    videoScaffold: BoxScope,
) {
    // In preview, boundsState is never written and keeps whatever value it already held.
    if (isPreview) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Text("Preview Mode", modifier = Modifier.align(Alignment.Center))
        }
    } else {
        EpisodeVideo(
            player = player,
            modifier = with(videoScaffold) {
                // Records the video's window bounds on every layout pass, so boundsState stays
                // null until the video is first placed.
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
        // Emitted after the startup cover, so when both are shown the switch cover draws on top of
        // it and the video.
        if (layers.switchCover) {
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
        DanmakuInputBar(
            onSend = { text, config -> model(config.toSendDanmakuAction(text)) },
            sendState = state.value.danmaku.toSendConfig(),
            onConfigChange = { model(EpisodeAction.UpdateDanmakuSendConfig(it)) },
            draftText = state.value.danmaku.inputDraft.text,
            resetVersion = state.value.danmaku.inputDraft.resetVersion,
            isSending = state.value.danmaku.inputDraft.isSending,
            onDraftChange = { model(EpisodeAction.UpdateDanmakuDraft(it)) },
            requestFocus = controller::requestInputFocus,
            clearFocus = controller::clearInputFocus,
            restorePlaybackAfterInputClosed = controller::restoreInputPlayback,
        )
    }
}

private fun MutableState<Boolean>.updateFirstFlag(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.updateSecondFlag(value: Boolean) {
    this.value = value
}
