package com.yy.myuko.feature.danmaku.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import com.yy.myuko.feature.danmaku.api.frameAt

/** Width and height of the stage positioned danmaku are laid out on (reference px). */
private const val POSITIONED_STAGE_WIDTH = 672f
private const val POSITIONED_STAGE_HEIGHT = 438f

/**
 * Built-in rendering of [state]: measures the container, runs the host clock on the frame clock
 * and draws the lane danmaku and the positioned ones on a Canvas. With [debug] the lane count of
 * each danmaku is drawn after it.
 */
@Composable
fun DanmakuHost(
    state: DanmakuHostState,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    debug: Boolean = false,
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val config = state.config
    val textStyle = remember(style, config) {
        style.merge(
            TextStyle(
                fontSize = config.style.fontSize,
                fontWeight = config.style.fontWeight,
            ),
        )
    }
    DisposableEffect(state, measurer, textStyle, density) {
        state.attach({ text ->
            val size = measurer.measure(text, textStyle).size
            DanmakuTextSize(size.width.toFloat(), size.height.toFloat())
        }, density.density)
        onDispose { state.detach() }
    }
    LaunchedEffect(state) {
        while (true) withFrameNanos { state.onFrame(it) }
    }
    DanmakuLayout(state, modifier) {
        Canvas(Modifier.fillMaxSize()) {
            val now = state.frameTimeNanosState.longValue
            val alpha = config.style.alpha
            for (item in state.items) {
                val (x, y) = state.positionOf(item, now)
                val danmaku = item.presentation.danmaku
                val color = if (config.showColorfulDanmaku) Color(danmaku.color) else Color.White
                drawDanmakuText(measurer, danmaku.text, textStyle, Offset(x, y), color, alpha, config.style.strokeWidth * density.density, config.style.strokeColor)
                if (debug) {
                    drawText(measurer, "#${item.lane}", Offset(x + item.size.width, y), textStyle.copy(color = Color.Yellow, fontSize = 10.sp))
                }
            }
            // Read so the Canvas redraws when positioned danmaku come or go.
            state.positionedLayer.version
            val scaleX = size.width / POSITIONED_STAGE_WIDTH
            val scaleY = size.height / POSITIONED_STAGE_HEIGHT
            for (p in state.positionedLayer.danmaku) {
                val frame = p.spec.frameAt((now - p.startFrameTimeNanos) / 1_000_000L) ?: continue
                val at = Offset(frame.x * scaleX, frame.y * scaleY)
                val fontSize = (p.spec.fontSizePx * scaleY / density.density / density.fontScale).sp
                rotate(frame.rotateZ, at) {
                    drawDanmakuText(
                        measurer, p.spec.text, textStyle.copy(fontSize = fontSize), at,
                        Color(p.presentation.danmaku.color), frame.alpha * alpha,
                        config.style.strokeWidth * density.density, config.style.strokeColor,
                    )
                }
            }
        }
    }
}

/**
 * Draws [text] at [topLeft] with its outline under it. One layout is painted twice with its colour
 * and style given at paint time: the measurer's cache keys a layout by what shapes it, not by
 * colour or stroke, so the fill would otherwise repaint the outline's black stroke.
 */
private fun DrawScope.drawDanmakuText(
    measurer: TextMeasurer,
    text: String,
    style: TextStyle,
    topLeft: Offset,
    color: Color,
    alpha: Float,
    strokeWidthPx: Float,
    strokeColor: Color,
) {
    val layout = measurer.measure(text, style)
    if (strokeWidthPx > 0f) {
        drawText(layout, strokeColor.copy(alpha = alpha), topLeft, drawStyle = Stroke(strokeWidthPx))
    }
    drawText(layout, color.copy(alpha = alpha), topLeft, drawStyle = Fill)
}
