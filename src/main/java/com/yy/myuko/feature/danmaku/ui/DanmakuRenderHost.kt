/*
 * Routes a DanmakuRenderHost to its gesture layer and its render layer by checking its concrete
 * type. Each dispatcher forwards to a type-specific overload and draws nothing for self-rendering
 * content or placeholders. Any other implementation goes to DanmakuRenderHostFallback, which logs
 * it without crashing and leaves that layer empty.
 */
package com.yy.myuko.feature.danmaku.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import com.yy.myuko.feature.danmaku.interaction.DanmakuMenuProvider
import com.yy.myuko.feature.danmaku.interaction.DanmakuTapRouter

/**
 * 手势层分发入口：[DanmakuGestureTarget] 交给对应的手势层；
 * 自渲染内容与占位实现不画手势层；其余实现走 [DanmakuRenderHostFallback]。
 */
@Composable
fun DanmakuGestureHost(
    state: DanmakuRenderHost,
    isLoggedIn: Boolean = false,
    copyIcon: ImageVector,
    deleteIcon: ImageVector,
    reportIcon: ImageVector,
    onCopy: (String) -> Unit = {},
    onDelete: (String) -> Unit = {},
    onReport: (String, String, Boolean, Boolean, Boolean) -> Unit = { _, _, _, _, _ -> },
    modifier: Modifier = Modifier,
    danmakuTapRouters: List<DanmakuTapRouter> = emptyList(),
    danmakuMenuProviders: List<DanmakuMenuProvider> = emptyList(),
    topBarBottomPx: Float = Float.NaN,
) {
    // Branch order decides the route: an object that is both a DanmakuGestureTarget and
    // DanmakuRenderHostContent still gets the gesture layer. topBarBottomPx is wrapped in a lambda
    // because the overload takes a provider rather than a value.
    when (state) {
        is DanmakuGestureTarget -> DanmakuGestureHost(
            state, isLoggedIn, copyIcon, deleteIcon, reportIcon,
            onCopy, onDelete, onReport, modifier, danmakuTapRouters, danmakuMenuProviders, { topBarBottomPx },
        )
        is DanmakuRenderHostContent -> Unit
        is DanmakuPlaceholderHost -> Unit
        else -> DanmakuRenderHostFallback.onUnknown(state, "手势层")
    }
}

/**
 * 渲染层分发入口：[DanmakuHostState] 走内置渲染，[DanmakuRenderHostContent] 自己画 Content，
 * 占位实现不画；其余实现走 [DanmakuRenderHostFallback]。
 */
@Composable
fun DanmakuHost(
    state: DanmakuRenderHost,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    debug: Boolean = false,
) {
    // DanmakuHostState is checked first, so an implementation that is also
    // DanmakuRenderHostContent uses the built-in renderer and its own Content is never called
    // here.
    when (state) {
        is DanmakuHostState -> DanmakuHost(state, modifier, style, debug)
        is DanmakuRenderHostContent -> state.Content(modifier)
        is DanmakuPlaceholderHost -> Unit
        else -> DanmakuRenderHostFallback.onUnknown(state, "渲染层")
    }
}
