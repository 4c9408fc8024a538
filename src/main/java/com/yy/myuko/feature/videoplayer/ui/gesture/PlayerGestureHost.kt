/*
 * Turns pointer input over the video into player actions. The level adapters expose brightness and
 * volume as fractions from 0 to 1. SwipeSeekerState adds up horizontal drag pixels, turns them
 * into whole seconds and reports them once the drag ends. PlayerGestureHost chains pointerInput
 * modifiers for taps, horizontal seek drags and vertical level drags. Taps toggle the controller
 * whatever gesturesEnabled is, while the double tap and both swipes need it on. A vertical drag
 * picks its target once, at drag start, from the half where it began.
 */
package com.yy.myuko.feature.videoplayer.ui.gesture

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.yy.myuko.core.platform.Platform
import com.yy.myuko.core.system.features.AudioManager
import com.yy.myuko.core.system.features.BrightnessManager
import com.yy.myuko.core.system.features.StreamType
import com.yy.myuko.feature.videoplayer.ui.PlaybackSpeedControllerState
import com.yy.myuko.feature.videoplayer.ui.PlayerControllerState
import com.yy.myuko.feature.videoplayer.ui.progress.PlayerProgressSliderState
import org.openani.mediamp.features.AudioLevelController

/** A level (brightness, volume) as a fraction 0..1 that swipes read and set. */
interface LevelController {
    /**
     * Read anew on each drag step, so a swipe builds on whatever value the last setLevel left.
     */
    val level: Float

    fun setLevel(level: Float)
}

/** A controller that holds no level and ignores changes. */
object NoOpLevelController : LevelController {
    /**
     * Reads 0 whatever was set, so a swipe against it changes nothing.
     */
    override val level: Float get() = 0f

    override fun setLevel(level: Float) {}
}

fun AudioManager.asLevelController(streamType: StreamType): LevelController =
    object : LevelController {
        override val level: Float get() = getVolume(streamType)

        // Out-of-range values are clamped to 0..1 before they reach the stream, and every change
        // asks for persistence.
        override fun setLevel(level: Float) = setVolume(streamType, level.coerceIn(0f, 1f), explicitPersist = true)
    }

fun BrightnessManager.asLevelController(): LevelController =
    object : LevelController {
        override val level: Float get() = getBrightness()

        // Clamped to 0..1, so a swipe past either end stops at the limit.
        override fun setLevel(level: Float) = setBrightness(level.coerceIn(0f, 1f))
    }

/** How the platform's pointer behaves for player gestures. */
data class GestureFamily(
    /** A held press fast-skips (touch); otherwise a long press does nothing special. */
    val longPressForFastSkip: Boolean,
    /** A single tap toggles the controller; a double tap toggles pause. */
    val doubleTapToPause: Boolean,
) {
    companion object {
        val TouchScreen = GestureFamily(longPressForFastSkip = true, doubleTapToPause = true)
    }
}

/**
 * A Platform.Mobile maps to the touch-screen family, the only branch of the when.
 */
val Platform.mouseFamily: GestureFamily
    get() = when (this) {
        is Platform.Mobile -> GestureFamily.TouchScreen
    }

/** Horizontal swipe seeking: the drag distance becomes whole seconds, reported once the drag ends. */
@Stable
class SwipeSeekerState(
    private val config: SwipeSeekerConfig,
    private val onSeek: (seconds: Int) -> Unit,
) {
    /** Seconds the ongoing drag would seek; 0 when no drag is going on. */
    var deltaSeconds by mutableIntStateOf(0)
        private set

    /**
     * Raw pixels dragged so far; only onDragEnd resets them.
     */
    private var dragPx = 0f

    /**
     * Example with a ratio of 0.1 and wide enough bounds: a 20-minute video caps at 120 s, so 300
     * px dragged across a 1200 px width gives 300 / 1200 * 120 = 30 s.
     */
    fun onDrag(deltaPx: Float, widthPx: Float, durationMillis: Long) {
        dragPx += deltaPx
        // Pixels are added before this check, so a drag that starts before layout keeps its
        // distance once a width is known.
        if (widthPx <= 0f) return
        // The seconds a full-width drag is worth: a share of the duration, clamped to the config
        // bounds; a zero duration gives minSeekSeconds.
        val maxSeconds = ((durationMillis / 1000f) * config.maxSeekDurationRatio)
            .toInt().coerceIn(config.minSeekSeconds, config.maxSeekSeconds)
        // toInt truncates toward zero, so a leftward drag gives negative seconds and partial
        // seconds are dropped in both directions.
        deltaSeconds = (dragPx / widthPx * maxSeconds).toInt()
    }

    fun onDragEnd() {
        // Read before the reset, so the callback gets the drag's value while the state already
        // shows 0.
        val seconds = deltaSeconds
        dragPx = 0f
        deltaSeconds = 0
        // A drag too short for a whole second seeks nothing.
        if (seconds != 0) onSeek(seconds)
    }
}

@Composable
fun rememberSwipeSeekerState(
    config: SwipeSeekerConfig = SwipeSeekerConfig.Default,
    onSeek: (seconds: Int) -> Unit,
): SwipeSeekerState {
    // The newest onSeek is read through state, so a new lambda on recomposition does not rebuild
    // the seeker and lose an ongoing drag; only a new config does.
    val latest by rememberUpdatedState(onSeek)
    return remember(config) { SwipeSeekerState(config) { latest(it) } }
}

/**
 * Gestures over the video: a tap shows or hides the controller, a double tap toggles pause,
 * a horizontal swipe seeks (when [enableSwipeToSeek]), a vertical swipe on the left half sets the
 * brightness and on the right half the volume. With [gesturesEnabled] off only taps remain.
 */
@Composable
fun PlayerGestureHost(
    controllerState: PlayerControllerState,
    seekerState: SwipeSeekerState,
    progressSliderState: PlayerProgressSliderState,
    indicatorState: GestureIndicatorState,
    enableSwipeToSeek: Boolean,
    brightnessLevelController: LevelController,
    volumeLevelController: LevelController,
    playbackSpeedControllerState: PlaybackSpeedControllerState,
    modifier: Modifier = Modifier,
    fastSkipState: PlayerFastSkipState? = null,
    audioController: AudioLevelController? = null,
    autoHideController: Boolean = true,
    gesturesEnabled: Boolean = true,
    onTogglePauseResume: () -> Unit = {},
    onToggleFullscreen: () -> Unit = {},
    onExitFullscreen: () -> Unit = {},
    onToggleDanmakuSheet: () -> Unit = {},
    onVerticalDrag: (Float) -> Unit = {},
    onVerticalDragEnd: () -> Unit = {},
    episodeNumber: Int? = null,
    content: @Composable BoxScope.() -> Unit = {},
) {
    // The double-tap closure outlives recompositions inside pointerInput; reading through this
    // state makes it call the newest callback.
    val onToggle by rememberUpdatedState(onTogglePauseResume)
    var gestureModifier = modifier.fillMaxSize()
        .pointerInput(controllerState, gesturesEnabled) {
            // Keyed on gesturesEnabled, so switching gestures off restarts detection without a
            // double-tap handler, and taps then fire without waiting for a possible second tap.
            detectTapGestures(
                onTap = { controllerState.toggleFullVisible() },
                onDoubleTap = if (gesturesEnabled) ({ onToggle() }) else null,
            )
        }
    if (gesturesEnabled && enableSwipeToSeek) {
        // Width and duration are read on every step, so a resize or a newly known duration changes
        // the scale mid-drag.
        gestureModifier = gestureModifier.pointerInput(seekerState) {
            // A cancel ends the drag like a finish, so an interrupted swipe still seeks by what it
            // had.
            detectHorizontalDragGestures(
                onDragEnd = { seekerState.onDragEnd() },
                onDragCancel = { seekerState.onDragEnd() },
            ) { _, dragAmount ->
                seekerState.onDrag(dragAmount, size.width.toFloat(), progressSliderState.totalDurationMillis)
            }
        }
    }
    if (gesturesEnabled) {
        // A new brightness or volume controller restarts detection, which ends any drag in
        // progress.
        gestureModifier = gestureModifier.pointerInput(brightnessLevelController, volumeLevelController) {
            // Fixed at drag start, so crossing the middle does not switch between brightness and
            // volume.
            var target: LevelController? = null
            detectVerticalDragGestures(
                onDragStart = { offset ->
                    target = if (offset.x < size.width / 2f) brightnessLevelController else volumeLevelController
                },
                onDragEnd = { target = null; onVerticalDragEnd() },
                onDragCancel = { target = null; onVerticalDragEnd() },
            ) { _, dragAmount ->
                val t = target
                // Dragging up gives a negative dragAmount and raises the level; a full-height drag
                // moves it by 1. For example, 120 px up on a 600 px area turns 0.5 into 0.5 -
                // (-120 / 600) = 0.7.
                if (t != null && size.height > 0) t.setLevel(t.level - dragAmount / size.height)
                // Reported on every step, even with no target or a zero height.
                onVerticalDrag(dragAmount)
            }
        }
    }
    Box(gestureModifier) {
        content()
        // Composed after content, so the indicator draws above it.
        PlayerGestureIndicatorHost(indicatorState)
    }
}
