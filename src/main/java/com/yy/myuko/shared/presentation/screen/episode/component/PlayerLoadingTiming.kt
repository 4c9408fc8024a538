package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.runtime.Stable

/**
 * 播放器缓冲/加载指示的显示节奏参数。
 *
 *  - [showDelayMs]：进入 Buffering 后等多久才显示 icon；低于这个阈值认为短暂抖动，不打扰用户。
 *  - [minVisibleMs]：显示后最少保留多久；用于避免极短的 Buffering 让 icon 闪一下就消失。
 */
@Stable
object PlayerLoadingTiming {
    /**
     * kotlin.lazy computes on first read and caches the result. Its default mode is synchronized,
     * so concurrent first reads see one value.
     */
    val showDelayMs: Long by lazy { computeShowDelayMs() }
    val minVisibleMs: Long by lazy { computeMinVisibleMs() }

    private fun computeShowDelayMs(): Long {
        // With these values, a 250 ms buffering never shows the icon. A 400 ms one shows it at 300
        // ms and keeps it until at least 800 ms.
        return 300L
    }

    private fun computeMinVisibleMs(): Long = 500L
}
