package com.yy.myuko.shared.presentation.widget.dynamic

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import kotlin.math.exp

/**
 * The mask background's blurred vertical gradients. [Mode.Plain] draws the layers as they are,
 * [Mode.Blurred] blurs them with Modifier.blur, [Mode.Convolved] folds the blur into one brush:
 * each layer's stops are convolved with a Gaussian along the height and the layers are composited
 * top over bottom.
 */
object MaskGradientBlur {
    enum class Mode { Plain, Blurred, Convolved }

    /** One vertical gradient layer; [Color.Unspecified] stops are transparent. */
    class Layer(val stops: Array<Pair<Float, Color>>)

    /** The mode in force: the debug preview's choice, otherwise the convolved brush. */
    val currentMode: Mode
        get() = MaskBlurPreviewDebug.INSTANCE.mode ?: Mode.Convolved

    /** Gaussian sigma for a blur radius, as Skia's blur does it (radius * 0.57735 + 0.5). */
    fun sigmaForRadius(radiusPx: Float): Float = if (radiusPx <= 0f) 0f else radiusPx * 0.57735f + 0.5f

    /** One brush for the layers blurred by [sigmaPx] over a height of [heightPx], sampled in [SAMPLES] stops. */
    fun brush(layers: List<Layer>, heightPx: Float, sigmaPx: Float): Brush {
        val stops = Array(SAMPLES + 1) { i ->
            val y = i.toFloat() / SAMPLES
            var color = Color.Transparent
            for (layer in layers) color = over(blurredAt(layer, y, heightPx, sigmaPx), color)
            y to color
        }
        return Brush.verticalGradient(*stops)
    }

    private fun over(top: Color, bottom: Color): Color {
        val a = top.alpha + bottom.alpha * (1f - top.alpha)
        if (a <= 0f) return Color.Transparent
        fun ch(t: Float, b: Float) = (t * top.alpha + b * bottom.alpha * (1f - top.alpha)) / a
        return Color(ch(top.red, bottom.red), ch(top.green, bottom.green), ch(top.blue, bottom.blue), a)
    }

    private fun plainAt(layer: Layer, y: Float): Color {
        val stops = layer.stops.map { (f, c) -> f to (if (c == Color.Unspecified) Color.Transparent else c) }
        if (stops.isEmpty()) return Color.Transparent
        if (y <= stops.first().first) return stops.first().second
        for (i in 1 until stops.size) {
            val (f0, c0) = stops[i - 1]
            val (f1, c1) = stops[i]
            if (y <= f1) return if (f1 <= f0) c1 else lerp(c0, c1, (y - f0) / (f1 - f0))
        }
        return stops.last().second
    }

    private fun blurredAt(layer: Layer, y: Float, heightPx: Float, sigmaPx: Float): Color {
        if (sigmaPx <= 0f || heightPx <= 0f) return plainAt(layer, y)
        val sigma = sigmaPx / heightPx
        var r = 0f; var g = 0f; var b = 0f; var a = 0f; var w = 0f
        for (k in -KERNEL..KERNEL) {
            val dy = k * 3f * sigma / KERNEL
            val weight = exp(-(dy * dy) / (2f * sigma * sigma))
            val c = plainAt(layer, (y + dy).coerceIn(0f, 1f))
            r += c.red * c.alpha * weight; g += c.green * c.alpha * weight; b += c.blue * c.alpha * weight
            a += c.alpha * weight; w += weight
        }
        if (a <= 0f) return Color.Transparent
        return Color(r / a, g / a, b / a, (a / w).coerceIn(0f, 1f))
    }

    private const val SAMPLES = 24
    private const val KERNEL = 8
}
