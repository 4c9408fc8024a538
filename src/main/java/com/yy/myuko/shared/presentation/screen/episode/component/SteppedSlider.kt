/*
 * Draws a discrete slider on a Canvas and turns taps and horizontal drags into step indices. The x
 * position under the finger is mapped through `steppedSliderIndexAt`, and the caller is told only
 * when that index differs from the one it passed in. The caller owns the index and must pass the
 * new one back for the thumb to move. Two color presets suit the dark landscape sheet and the
 * portrait panel.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import kotlin.math.roundToInt

/**
 * Both presets read theme colors, so they can only be called from composition.
 */
object SteppedSliderDefaults {
    /** Colors on the dark landscape side sheet. */
    @Composable
    fun darkColors(): SteppedSliderColors = SteppedSliderColors(
        trackColor = Color.White.copy(alpha = 0.2f),
        activeTrackColor = MyukoTheme.colorScheme.brandColor,
        thumbColor = Color.White,
        tickColor = Color.White.copy(alpha = 0.4f),
    )

    /** Colors on the portrait panel card. */
    @Composable
    fun panelColors(): SteppedSliderColors = SteppedSliderColors(
        trackColor = MyukoTheme.colorScheme.componentBorder,
        activeTrackColor = MyukoTheme.colorScheme.brandColor,
        thumbColor = MyukoTheme.colorScheme.brandColor,
        tickColor = MyukoTheme.colorScheme.componentStroke,
    )
}

/** Index of the step nearest [x] on a track [width] wide with [stepCount] steps. */
internal fun steppedSliderIndexAt(x: Float, width: Float, stepCount: Int): Int {
    // Zero or one step, or an unmeasured track, always yields index 0.
    if (stepCount <= 1 || width <= 0f) return 0
    // Rounds to the nearest step and clamps positions outside the track to the ends; e.g. 5 steps
    // on a 200 px track with x = 130 gives 0.65 × 4 = 2.6, so index 3.
    return ((x / width).coerceIn(0f, 1f) * (stepCount - 1)).roundToInt()
}

/**
 * A slider that only rests on [stepCount] evenly spaced steps; taps and drags report the step
 * index under the finger, once per change.
 */
@Composable
fun SteppedSlider(
    stepCount: Int,
    index: Int,
    onIndexChange: (Int) -> Unit,
    colors: SteppedSliderColors,
    modifier: Modifier = Modifier,
    tickHitSize: Dp = 24.dp,
) {
    // The pointer handlers restart only when `stepCount` changes, so updated state lets them
    // compare against the latest index and call the latest callback.
    val currentIndex by rememberUpdatedState(index)
    val currentOnIndexChange by rememberUpdatedState(onIndexChange)
    val report: (Float, Float) -> Unit = { x, width ->
        val next = steppedSliderIndexAt(x, width, stepCount)
        if (next != currentIndex) currentOnIndexChange(next)
    }
    // The `tickHitSize` height is also the height of the touch area.
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(tickHitSize)
            .pointerInput(stepCount) { detectTapGestures { report(it.x, size.width.toFloat()) } }
            .pointerInput(stepCount) {
                // Every drag move reports, so sliding across several steps reports each new index;
                // repeats are filtered only against the index the caller passes back.
                detectHorizontalDragGestures { change, _ -> report(change.position.x, size.width.toFloat()) }
            },
    ) {
        val y = size.height / 2
        val track = 4.dp.toPx()
        // The thumb position is clamped to the valid range; e.g. index 7 with 5 steps draws at the
        // right end.
        val fraction = if (stepCount <= 1) 0f else index.coerceIn(0, stepCount - 1).toFloat() / (stepCount - 1)
        drawLine(colors.trackColor, Offset(0f, y), Offset(size.width, y), track, StrokeCap.Round)
        // The active part of the track runs from the left edge to the thumb.
        drawLine(colors.activeTrackColor, Offset(0f, y), Offset(size.width * fraction, y), track, StrokeCap.Round)
        for (i in 0 until stepCount) {
            // Ticks are spaced evenly from 0 to the full width, matching the positions
            // `steppedSliderIndexAt` rounds to.
            val x = if (stepCount <= 1) 0f else size.width * i / (stepCount - 1)
            // The tick radius equals the 4.dp track thickness, so ticks stand out over the stroke.
            drawCircle(colors.tickColor, radius = track, center = Offset(x, y))
        }
        // The thumb is drawn last, so it covers the tick under it.
        drawCircle(colors.thumbColor, radius = 8.dp.toPx(), center = Offset(size.width * fraction, y))
    }
}
