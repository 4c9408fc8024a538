package com.yy.myuko.shared.presentation.widget

/**
 * 页级 loading 的调试驻留时长（毫秒），恒为 0。
 */
object PageLoadingDebugHold {
    /**
     * Always 0, so no page-level loading is held longer for debugging. Lazy keeps the same shape as
     * the welfare hold, though the value here is fixed.
     */
    val holdMs: Long by lazy { 0L }
}
