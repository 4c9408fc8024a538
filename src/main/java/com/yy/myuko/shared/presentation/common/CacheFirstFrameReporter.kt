/*
 * Measures how long after construction a page's first visible frame arrived, tagged with the
 * source that supplied it.
 */
package com.yy.myuko.shared.presentation.common

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

import com.yy.myuko.core.platform.logger

/**
 * 首屏可见性打点：记录"进入某页到首帧可见"总耗时，区分从哪种源拿到首帧。
 *
 * - 进入锚点为构造时刻（[enteredAt] 在构造时 capture）。
 * - [report] 以 Info 级别经 [logger] 输出；[sink] 可追加回调，接收同一条消息。
 */
class CacheFirstFrameReporter(
    private val page: String,
    private val sink: ((String) -> Unit)? = null,
    private val nowMillis: () -> Long = { kotlin.time.Clock.System.now().toEpochMilliseconds() },
) {
    private val enteredAt: Long = nowMillis()
    private val log = logger("CacheFirstFrame")

    fun report(source: CacheFirstFrameSource) {
        // Both timestamps come from the same injectable clock, so each report counts from
        // construction: entered at 1000 and reported at 1350 gives sinceEnterMs=350, even on a
        // later repeat call.
        val elapsed = nowMillis() - enteredAt
        val msg = "CacheFirstFrame page=$page source=${source.tag} sinceEnterMs=$elapsed"
        log.i { msg }
        // The callback gets exactly the logged text, after logging.
        sink?.invoke(msg)
    }

    companion object
}
