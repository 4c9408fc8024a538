package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/** Bar sizes of the "now playing" wave. */
object AudioWaveDefaults {
    val barWidth = 2.dp
    val barSpacing = 2.dp
    const val barCount = 4
    const val periodMillis = 900
}

/** Where the bars of a wave sit in a square box, in whole px. */
data class AudioWaveRowGeometry(
    val barCount: Int,
    val barWidthPx: Int,
    val barSpacingPx: Int,
    val startPx: Int,
)

/** Centres [barCount] bars of [barWidthPx] with [barSpacingPx] gaps in a [boxPx] box. */
fun audioWaveRowGeometry(boxPx: Int, barWidthPx: Int, barSpacingPx: Int, barCount: Int): AudioWaveRowGeometry {
    val count = barCount.coerceAtLeast(1)
    val rowWidth = count * barWidthPx + (count - 1) * barSpacingPx
    return AudioWaveRowGeometry(count, barWidthPx, barSpacingPx, ((boxPx - rowWidth) / 2).coerceAtLeast(0))
}

/**
 * Draws the bars at animation [phase] (0..1, one period): each bar's height follows a sine
 * shifted by its index, between a third and all of [boxPx].
 */
fun DrawScope.drawAudioWaveBarRow(geometry: AudioWaveRowGeometry, boxPx: Int, phase: Float, color: Color) {
    for (i in 0 until geometry.barCount) {
        val wave = (sin(2 * PI * (phase + i.toFloat() / geometry.barCount)).toFloat() + 1f) / 2f
        val height = (boxPx * (0.33f + 0.67f * wave)).roundToInt().coerceIn(1, boxPx.coerceAtLeast(1))
        val left = geometry.startPx + i * (geometry.barWidthPx + geometry.barSpacingPx)
        drawRoundRect(
            color = color,
            topLeft = Offset(left.toFloat(), (boxPx - height).toFloat()),
            size = Size(geometry.barWidthPx.toFloat(), height.toFloat()),
            cornerRadius = CornerRadius(geometry.barWidthPx / 2f),
        )
    }
}

/** The looping "now playing" wave of an episode cell. */
@Composable
fun AudioWaveAnimation(color: Color, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "AudioWave")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(AudioWaveDefaults.periodMillis, easing = LinearEasing), RepeatMode.Restart),
        label = "AudioWavePhase",
    )
    Canvas(modifier) {
        val boxPx = size.minDimension.roundToInt()
        val geometry = audioWaveRowGeometry(
            boxPx,
            AudioWaveDefaults.barWidth.roundToPx(),
            AudioWaveDefaults.barSpacing.roundToPx(),
            AudioWaveDefaults.barCount,
        )
        drawAudioWaveBarRow(geometry, boxPx, phase, color)
    }
}
