/*
 * Consumes a pending bottom-bar focus request one frame later, and does nothing when no request is
 * pending.
 */
package com.yy.myuko.feature.videoplayer.ui

import androidx.compose.runtime.withFrameNanos

internal class BottomFocusRequester(
    private val dpadFocus: PlayerDpadFocusState,
) {
    suspend operator fun invoke() {
        if (dpadFocus.pendingFocusIntoBottomBar) {
            // 等下一帧后再消费暂持的底栏焦点请求。
            withFrameNanos { }
            dpadFocus.consumePendingFocus()
        }
    }
}
