package com.yy.myuko.shared.presentation.screen.main.home

/**
 * 首页重进追踪的一次性打点闸门：每个编号在 [reset] 之前只放行一次。
 */
class HomeReentryMarks {
    private var taken = 0L

    /** 编号 [mark]（0..63）首次取用时为 true，之后直到 [reset] 都为 false。 */
    fun take(mark: Int): Boolean {
        val bit = 1L shl mark
        if (taken and bit != 0L) return false
        taken = taken or bit
        return true
    }

    fun reset() {
        taken = 0L
    }
}
