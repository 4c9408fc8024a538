package com.yy.myuko.shared.presentation.screen.episode.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.yy.myuko.core.system.LocalPlatform
import com.yy.myuko.core.system.util.MonoTasker
import com.yy.myuko.feature.videoplayer.VideoPreviewSheet
import com.yy.myuko.feature.videoplayer.data.isPlayingOrStalled
import com.yy.myuko.feature.videoplayer.ui.PlaybackSpeedControllerState
import com.yy.myuko.feature.videoplayer.ui.PlayerControllerState
import com.yy.myuko.feature.videoplayer.ui.gesture.GestureIndicatorState
import com.yy.myuko.feature.videoplayer.ui.gesture.LevelController
import com.yy.myuko.feature.videoplayer.ui.gesture.LockedScreenGestureHost
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipState
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerGestureHost
import com.yy.myuko.feature.videoplayer.ui.gesture.mouseFamily
import com.yy.myuko.feature.videoplayer.ui.gesture.rememberSwipeSeekerState
import com.yy.myuko.feature.videoplayer.ui.progress.PlayerProgressSliderState
import com.yy.myuko.feature.videoplayer.ui.sheet.VideoSideSheetsController
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeViewModel
import com.yy.myuko.shared.presentation.screen.episode.selection
import org.tallator.mediamp.MediampPlayer
import org.tallator.mediamp.features.AudioLevelController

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
    // Hiding works by alpha, so the layer stays composed. Reading the state inside the
    // graphicsLayer block updates only the layer when it changes, not this composition.
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = if (!tapGateActive.value && !hidden) 1f else 0f }
            .then(modifier)
    ) {
        // Visibility, unlike the alpha above, removes the content from composition altogether.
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
    fastSkipState: PlayerFastSkipState,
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
    // Swipes report whole seconds and the player seeks in milliseconds, so -5 seconds becomes
    // -5000 ms. Swipes are ignored while seeking is disabled.
    val swipeSeekerState = rememberSwipeSeekerState { seconds: Int ->
        if (!seekDisabled) {
            player.seekByViaAction(seconds * 1000L) { action -> model.invoke(action) }
        }
    }
    val mediaProperties = player.mediaProperties.collectAsState(null)
    // Swipe seeking needs a known length. It stays off before the first media properties arrive
    // (null) and when the duration is 0.
    val hasDuration = remember {
        derivedStateOf {
            val properties = mediaProperties.value
            properties != null && properties.durationMillis != 0L
        }
    }
    val scope = rememberCoroutineScope()
    // A new MonoTasker is made only when the coroutine scope changes.
    val tasker = remember(scope) { MonoTasker(scope) }
    // The lock only applies in Normal mode. Other interaction modes always get the full gesture
    // host.
    val locked = controllerState.isLocked && interactionMode == PlayerInteractionMode.Normal
    // The locked host gets fast-skip state only on platforms where long press means fast skip;
    // otherwise it gets null.
    val longPressForFastSkip = LocalPlatform.current.mouseFamily.longPressForFastSkip

    if (locked) {
        LockedScreenGestureHost(
            { controllerState.toggleFullVisible() },
            controllerState.setFullVisible,
            Modifier.testTag("LockedScreenGestureHost"),
            if (longPressForFastSkip) fastSkipState else null,
            indicatorState,
        )
    } else {
        // Swipe seeking needs both a known duration and seeking allowed.
        val swipeEnabled = hasDuration.value && !seekDisabled
        val brightness = brightnessController.value
        val audioController = player.features[AudioLevelController.Key]
        val volume = volumeController.value
        // Gestures are enabled only in Normal mode, even though this host is used for every
        // unlocked mode.
        val isNormalMode = interactionMode == PlayerInteractionMode.Normal
        val episodeNumber = episodeState.value.selection?.episodeNum
        // Auto-hide behaviour depends on the current screen mode as well as the stored flag.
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
                    // The indicator is chosen from the state before the toggle below runs: a
                    // player that is playing or stalled shows "paused".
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
                    // When the danmaku sheet is disabled, this gesture does nothing.
                    sideSheetsController.navigateTo(VideoPreviewSheet.Danmaku)
                }
            },
            onVerticalDrag = { delta ->
                dragOffset.floatValue = (dragOffset.floatValue + delta).coerceIn(-maxDragOffset, maxDragOffset)
            },
            onVerticalDragEnd = {
                // Past the positive threshold enters picture-in-picture, past the negative one toggles fullscreen.
                if (dragOffsetDp.value > pipThreshold) {
                    // Picture-in-picture is entered with the current danmaku setting, the measured
                    // video bounds and the chosen aspect ratio.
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
            // Danmaku sits under the tap gate and is composed only while visible.
            DanmakuTapGate(tapGateActive.value) {
                if (danmakuVisible.value) {
                    danmakuContent()
                }
            }
        }
    }
}
