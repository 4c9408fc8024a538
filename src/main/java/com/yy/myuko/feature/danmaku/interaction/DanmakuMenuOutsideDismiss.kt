/*
 * Provides an outside-tap dismiss handler through a static CompositionLocal that defaults to null,
 * and a modifier that feeds it. The modifier stores the host's root position on every layout and
 * passes the first down of each gesture to onOutsideTap in local coordinates.
 */
package com.yy.myuko.feature.danmaku.interaction

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

/**
 * 向下提供菜单外部点击关闭回调；未提供时为 null。
 */
internal val LocalDanmakuMenuOutsideDismiss: ProvidableCompositionLocal<DanmakuMenuOutsideDismiss?> =
    staticCompositionLocalOf { null }

/**
 * 记录宿主在根布局中的位置，并观察每次手势的按下事件（不消费事件）。
 */
internal fun Modifier.danmakuMenuOutsideTapDismiss(dismiss: DanmakuMenuOutsideDismiss): Modifier {
    return this
        .onGloballyPositioned { coordinates ->
            dismiss.rootOrigin = coordinates.positionInRoot()
        }
        .pointerInput(dismiss) {
            // pointerInput is keyed on dismiss, so passing a different handler restarts this loop.
            awaitEachGesture {
                // Reading on the Final pass with requireUnconsumed=false still sees downs that
                // children already consumed, and it does not consume them itself.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
                dismiss.onOutsideTap(down.position)
            }
        }
}
