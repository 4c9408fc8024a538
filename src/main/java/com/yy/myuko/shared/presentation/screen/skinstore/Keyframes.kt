/*
 * Interpolates a value across keyframes for a progress in 0..1, easing within the segment between
 * adjacent stops.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.animation.core.Easing

/**
 * 关键帧插值：stops 升序覆盖 0..1，values 与之一一对应；段内按 [easing] 插值。
 */
internal class Keyframes(
    private val stops: FloatArray,
    private val values: FloatArray,
    private val easing: Easing,
) {
    init {
        require(stops.size == values.size && stops.size >= 2)
    }

    fun at(progress: Float): Float {
        val t = progress.coerceIn(0f, 1f)
        var i = 0
        // The scan never passes the last segment, so progress beyond the final stop still uses it;
        // for example, stops 0, 0.5, 1 with t=0.7 give i=1.
        while (i < stops.size - 2 && t > stops[i + 1]) i++
        val span = stops[i + 1] - stops[i]
        val f = if (span <= 0f) 1f else easing.transform(((t - stops[i]) / span).coerceIn(0f, 1f))
        return values[i] + (values[i + 1] - values[i]) * f
    }
}
