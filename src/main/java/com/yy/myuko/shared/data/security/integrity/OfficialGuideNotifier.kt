/*
 * Holds at most one pending guide for the UI. The offer method publishes a guide unless the user
 * already dismissed one in this process or a stored suppression deadline is still ahead. The
 * dismiss method clears the pending guide, sets the in-process flag and stores that deadline.
 */
package com.yy.myuko.shared.data.security.integrity

import com.yy.myuko.core.platform.currentTimeMillis

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 一次性「建议去官方渠道」通知器。
 * App启动判定为建议去官方时推出一个 [OfficialGuide]，UI 订阅一次性弹出；
 * 用户确认后调 [dismiss] 置空，不阻断、不主动拉起外链。
 *
 * 抑制窗口：[dismiss] 落持久层(ttlSec 秒)内不再推送；抑制内到来的新判定被丢弃。
 * 持久层读写 fail-open（异常按"无抑制"）。
 */
class OfficialGuideNotifier(
    private val store: OfficialGuideDismissStore,
    private val clock: () -> Long = { currentTimeMillis() },
) {
    private val _guide = MutableStateFlow<OfficialGuide?>(null)

    /** UI 订阅一次性弹出的流；空=无待弹窗。 */
    val guide: StateFlow<OfficialGuide?> = _guide.asStateFlow()

    /** 进程内已确认标记：本次进程用户已点「我知道了」后，后续到来的建议去官方一律吞掉不再弹。
     *  第二次冷启动仍由持久抑制窗口挡住。 */
    private var dismissedInProcess = false

    /** 用户确认弹窗：清空一次性流 + 落持久抑制窗口的ttlSec（持久写 fail-open）。 */
    fun dismiss() {
        // Dismissing with nothing pending changes neither the in-process flag nor the stored
        // deadline.
        val g = _guide.value ?: return
        _guide.value = null
        dismissedInProcess = true
        if (g.ttlSec > 0) {
            // Example: ttlSec=3600 at clock 1000 stores 3601000 ms; the Long multiplier avoids Int
            // overflow. Store failures are swallowed.
            runCatching { store.setSuppressedUntilMs(clock() + g.ttlSec * 1000L) }
        }
    }

    /**
     * 收到启动判定：决策层 [toOfficialGuide] 仅 action=guide_official 且 URL https 才产出；
     * 抑制窗口内到来的丢弃；否则推 [_guide] 让 UI 弹一次性窗。
     */
    fun offer(verdict: SecurityAttestVerdict) {
        val g = verdict.toOfficialGuide() ?: return
        // 本次进程内已确认过：后续同进程判定一律吞掉不再弹
        if (dismissedInProcess) return
        val until = runCatching { store.suppressedUntilMs() }.getOrNull()
        // A null deadline, including a failed read, means no suppression; a clock equal to the
        // deadline already counts as expired.
        if (until != null && clock() < until) return
        _guide.value = g
    }
}
