package com.yy.myuko.shared.presentation.widget

import androidx.compose.runtime.Composable
import androidx.compose.runtime.IntState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos

/**
 * Remembers a frame-stage counter bounded by [lastStage]. While [advanceWhileComposed] is set, it advances
 * by one step after each frame until it reaches [lastStage].
 */
@Composable
fun rememberFrameStageState(
    key: Any?,
    initialStage: Int,
    lastStage: Int,
    advanceWhileComposed: Boolean = true,
): IntState {
    // The initial stage never exceeds the last stage.
    val safeInitialStage = initialStage.coerceAtMost(lastStage)
    // Only a new key resets the counter to the initial stage.
    val stage = remember(key) { mutableIntStateOf(safeInitialStage) }

    // Keyed on the state object, so a new key restarts the loop too.
    LaunchedEffect(stage, advanceWhileComposed, lastStage) {
        if (!advanceWhileComposed) return@LaunchedEffect

        while (stage.intValue < lastStage) {
            // One step per frame: from 0, a lastStage of 3 is reached after three frames.
            withFrameNanos { Unit }
            stage.intValue += 1
        }
    }

    return stage
}

@Composable
fun rememberDeferredUntilFrames(frames: Int, key: Any?): State<Boolean> {
    // With a null key it is true at once; otherwise it turns true after frames frames. Zero or
    // negative frames give true immediately.
    val delayedFrames = if (key == null) frames else 0
    val stage = rememberFrameStageState(
        key = key,
        initialStage = delayedFrames,
        lastStage = frames,
    )

    return remember(stage, frames) {
        derivedStateOf { stage.intValue >= frames }
    }
}
