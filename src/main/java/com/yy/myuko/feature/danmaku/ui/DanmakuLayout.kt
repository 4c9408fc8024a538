/*
 * Measures its container with BoxWithConstraints, stores the maximum width and height as floats in
 * the shared DanmakuHostState, reports to an optional recompose probe, then composes the caller's
 * content with that width in pixels.
 */
package com.yy.myuko.feature.danmaku.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/**
 * 重组埋点探针：默认为 null（不记录）；提供时每次布局重组都会收到 "render-layout"。
 */
val LocalDanmakuRecomposeProbe: ProvidableCompositionLocal<((String) -> Unit)?> = staticCompositionLocalOf { null }

/**
 * 弹幕布局壳：用 BoxWithConstraints 量出容器的宽高写进 [state]，
 * 再把测得的宽度交给 [content]。
 */
@Composable
fun DanmakuLayout(
    state: DanmakuHostState,
    modifier: Modifier = Modifier,
    content: @Composable (width: Int) -> Unit,
) {
    BoxWithConstraints(modifier) {
        // 测到宽/高就写进 state
        val hostWidth = constraints.maxWidth
        // The state is written during composition, so it is refreshed each time the constraints
        // change and this block recomposes.
        state.hostWidth = hostWidth.toFloat()
        state.hostHeight = constraints.maxHeight.toFloat()
        LocalDanmakuRecomposeProbe.current?.invoke("render-layout")
        content(hostWidth)
    }
}
