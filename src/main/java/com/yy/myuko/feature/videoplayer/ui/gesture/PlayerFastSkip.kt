package com.yy.myuko.feature.videoplayer.ui.gesture

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.openani.mediamp.features.PlaybackSpeed

enum class SkipDirection { FORWARD, BACKWARD }

/** What the gesture indicator shows: the fast-skip speed while held, or a short paused/resumed note. */
class GestureIndicatorState {
    var fastSkipSpeed by mutableStateOf<Float?>(null)
        internal set
    var message by mutableStateOf<String?>(null)
        private set

    suspend fun showPausedLong() = show("已暂停")

    suspend fun showResumedLong() = show("继续播放")

    private suspend fun show(text: String) {
        message = text
        delay(LONG_MS)
        if (message == text) message = null
    }

    private companion object {
        const val LONG_MS = 1_500L
    }
}

@Composable
fun rememberGestureIndicatorState(): GestureIndicatorState = remember { GestureIndicatorState() }

/**
 * Long-press fast skip: while a press is held on a playing player the speed is [fastSkipSpeed]
 * (reported through [onSpeedChange] when given), and the speed from before returns on release,
 * unless [lockState] was locked meanwhile.
 */
class PlayerFastSkipState(
    private val speed: PlaybackSpeed,
    private val indicator: GestureIndicatorState,
    private val scope: CoroutineScope,
    private val lockState: PlayerFastSkipLockState,
    private val fastSkipSpeed: Float,
    private val onSpeedChange: ((Float) -> Unit)?,
    private val isPlaying: () -> Boolean,
) {
    private var speedBefore: Float? = null

    val isActive: Boolean get() = speedBefore != null

    fun startLongPress(direction: SkipDirection) {
        if (isActive || !isPlaying() || direction != SkipDirection.FORWARD) return
        speedBefore = speed.value
        applySpeed(fastSkipSpeed)
        indicator.fastSkipSpeed = fastSkipSpeed
    }

    /** Ends a held press; a locked fast skip keeps its speed. */
    fun cancelLongPress() {
        if (lockState.isLocked) return
        cancel()
    }

    /** Ends the fast skip, locked or not, and restores the speed from before. */
    fun cancel() {
        val before = speedBefore ?: return
        speedBefore = null
        lockState.clear()
        indicator.fastSkipSpeed = null
        applySpeed(before)
    }

    private fun applySpeed(value: Float) {
        val report = onSpeedChange
        if (report != null) report(value) else speed.set(value)
    }
}

@Composable
fun rememberPlayerFastSkipState(
    speed: PlaybackSpeed,
    indicatorState: GestureIndicatorState,
    scope: CoroutineScope,
    lockState: PlayerFastSkipLockState,
    fastSkipSpeed: Float,
    onSpeedChange: ((Float) -> Unit)?,
    isPlaying: () -> Boolean,
): PlayerFastSkipState = remember(speed, indicatorState, scope, lockState, fastSkipSpeed, onSpeedChange) {
    PlayerFastSkipState(speed, indicatorState, scope, lockState, fastSkipSpeed, onSpeedChange, isPlaying)
}

/** Holding a press starts fast skip in [direction]; lifting or cancelling the press ends it. */
fun Modifier.longPressFastSkip(state: PlayerFastSkipState, direction: SkipDirection): Modifier =
    pointerInput(state, direction) {
        detectTapGestures(
            onLongPress = { state.startLongPress(direction) },
            onPress = {
                tryAwaitRelease()
                state.cancelLongPress()
            },
        )
    }

/** Shows the fast-skip speed or the last paused/resumed note at the top of the player. */
@Composable
fun PlayerGestureIndicatorHost(state: GestureIndicatorState, modifier: Modifier = Modifier) {
    val text = state.fastSkipSpeed?.let { "${it}x 快进中" } ?: state.message ?: return
    Box(modifier.fillMaxWidth().padding(top = 24.dp), contentAlignment = Alignment.TopCenter) {
        Text(text, color = Color.White)
    }
}
