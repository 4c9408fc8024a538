package com.yy.myuko.shared.presentation.screen.episode.component

/**
 * 选集弹层的开关防抖：刚请求打开后的 [windowMs] 内，紧跟着到来的关闭（打开手势的余波）
 * 与重复的打开都不生效。只在主线程上使用。
 */
class EpisodeSheetOpenGuard(
    private val windowMs: Long = 500L,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    private var openedAtMs: Long? = null

    /** 记录弹层刚被请求打开。 */
    fun opened() {
        openedAtMs = nowMs()
    }

    /** 仍在打开后的窗口内时为 true，此时的关闭请求应忽略。 */
    fun shouldIgnoreDismiss(): Boolean {
        val at = openedAtMs ?: return false
        // Opened at 1_000 with a 500 ms window: a dismiss at 1_300 is ignored, one at 1_500 is not.
        return nowMs() - at in 0L until windowMs
    }

    /** 窗口内的重复打开被丢弃；否则记下打开并调用 [onShow]。 */
    fun trySheetOpen(onShow: () -> Unit) {
        if (shouldIgnoreDismiss()) return
        opened()
        onShow()
    }

    /** 窗口外才关闭：清除打开记录并调用 [onHide]。 */
    fun closeSheet(onHide: () -> Unit) {
        if (shouldIgnoreDismiss()) return
        openedAtMs = null
        onHide()
    }
}
