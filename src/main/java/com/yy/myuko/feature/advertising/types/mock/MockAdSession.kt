package com.yy.myuko.feature.advertising.types.mock

import com.yy.myuko.feature.advertising.AdFillMockType

/** Pure timing machine for one mock impression: countdown, reward and close. */
class MockAdSession(
    private val spec: MockAdSpec,
    private val listener: MockAdListener,
    private val onFinish: () -> Unit
) {
    private var elapsed = 0
    private var rewarded = false
    var closed = false
        private set

    /** True only while a countdown/reward timer needs another tick. */
    val needsTick: Boolean
        get() = !closed && (spec.countdownSeconds > 0 || (spec.rewardSeconds > 0 && !rewarded))

    fun buttonText(): String = when (spec.type) {
        AdFillMockType.Splash -> "跳过 ${(spec.countdownSeconds - elapsed).coerceAtLeast(0)}"
        AdFillMockType.Interstitial -> "关闭 ×"
        AdFillMockType.Pause -> "关闭 ×"
        // For example, with rewardSeconds 15, after 4 ticks this shows 11 seconds left.
        AdFillMockType.Reward -> if (rewarded || elapsed >= spec.rewardSeconds) "已获得奖励 · 关闭 ×" else "再看 ${spec.rewardSeconds - elapsed} 秒领奖 · 关闭 ×"
    }

    fun close() {
        if (closed) return
        closed = true
        // closed is set first so a reentrant close() returns early. The finally block makes sure
        // onClosed fires even if onFinish throws.
        try { onFinish() } finally { listener.onClosed() }
    }

    /** Returns whether the caller should keep ticking after advancing one second; an inactive tick closes. */
    fun tick(active: Boolean): Boolean {
        if (closed) return false
        if (!active) {
            close()
            return false
        }
        elapsed++
        if (spec.rewardSeconds > 0 && !rewarded && elapsed >= spec.rewardSeconds) {
            rewarded = true
            listener.onRewardEarned()
        }
        if (spec.countdownSeconds > 0 && elapsed >= spec.countdownSeconds) { close(); return false }
        return needsTick
    }
}
