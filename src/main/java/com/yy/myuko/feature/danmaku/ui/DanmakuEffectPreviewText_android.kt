/*
 * Draws a preview of a danmaku effect by passing the Android canvas to a DfmEffectPreviewPainter,
 * with timing driven by a frame-clock loop. The painter is remembered per screen density and per
 * drawer wrapper taken from a composition local. Elapsed time is kept in a long state that the
 * Canvas draw block reads, so each frame's update triggers a redraw. When isAnimated is false,
 * elapsed time is pinned at 1500 ms and the preview shows a fixed moment.
 */
package com.yy.myuko.feature.danmaku.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit

import com.yy.myuko.feature.danmaku.dfm.DfmEffectPreviewPainter
import com.yy.myuko.feature.danmaku.effect.DanmakuEffect

import master.flame.danmaku.danmaku.model.android.AndroidDisplayer

/**
 * Defaults to null, so the painter gets no wrapper unless a provider supplies one; a different
 * wrapper is a remember key and rebuilds the painter.
 */
private val LocalDanmakuEffectPreviewDrawerWrapper =
    compositionLocalOf<((AndroidDisplayer.EffectDrawer) -> AndroidDisplayer.EffectDrawer)?> { null }

@Composable
fun DanmakuEffectPreviewText(
    effect: DanmakuEffect,
    text: String,
    textColor: Color,
    textSize: TextUnit,
    animated: Boolean,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    val drawerWrapper = LocalDanmakuEffectPreviewDrawerWrapper.current
    val painter = remember(density.density, drawerWrapper) {
        DfmEffectPreviewPainter(density.density, drawerWrapper)
    }
    val textSizePx = with(density) { textSize.toPx() }
    val argb = textColor.toArgb()
    // Initial value matches the reset used when animation is off, so a static preview and the
    // first frame before the loop starts draw the same moment.
    val elapsedMs = remember { mutableLongStateOf(1500L) }
    val isAnimated = animated && isDanmakuEffectPreviewAnimated(effect)
    // Keyed on isAnimated: toggling it cancels the running loop and starts over, so elapsed time
    // restarts from zero on re-enable.
    LaunchedEffect(isAnimated) {
        if (!isAnimated) {
            elapsedMs.longValue = 1500L
            return@LaunchedEffect
        }
        // The first frame only records the start time.
        val startNanos = withFrameNanos { it }
        // Runs until the effect is cancelled by isAnimated changing or leaving composition; e.g. a
        // frame 500 ms after the start frame sets elapsedMs to 500.
        while (true) {
            withFrameNanos { frameTimeNanos ->
                elapsedMs.longValue = (frameTimeNanos - startNanos) / 1_000_000L
            }
        }
    }

    Canvas(modifier = modifier) {
        drawOnAndroidCanvas { androidCanvas ->
        painter.draw(
            androidCanvas,
            size.width,
            size.height,
            effect,
            text,
            argb,
            textSizePx,
            elapsedMs.longValue
        )
        }
    }
}
