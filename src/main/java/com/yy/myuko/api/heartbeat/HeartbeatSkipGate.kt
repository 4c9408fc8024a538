/*
 * Decides whether a heartbeat tick may be skipped. markOtherSuccess records when another request
 * last succeeded. shouldSkip runs a caller's rule on a Window of that time and now.
 * markHeartbeatResult ends the skip streak. Both counters are atomics, so these calls may come
 * from different threads.
 */
package com.yy.myuko.api.heartbeat

import kotlinx.atomicfu.atomic

/**
 * 前台心跳跳过闸门（`heartbeat.skipWhenRecentSuccess`）：一个心跳间隔内已有别的请求成功回程
 * （[markOtherSuccess]，由 [installReplyTap] 调用），本次心跳可以不发。
 *
 * 连续跳过满 [maxConsecutiveSkips] 次后不再放行跳过，下一次必须真正发送；
 * 真正发送一次（[markHeartbeatResult]）后计数清零。
 */
class HeartbeatSkipGate(
    private val maxConsecutiveSkips: Int,
    private val nowMs: () -> Long = HeartbeatProber.monotonicMs(),
) {
    /**
     * -1 means there is no success to count, and isRecentSuccess rejects it.
     */
    private val lastOtherSuccessMs = atomic(-1L)
    private val skips = atomic(0)

    /** 当前连续跳过的次数。 */
    val consecutiveSkips: Int get() = skips.value

    /** 一次成功的非心跳回程。 */
    fun markOtherSuccess() {
        lastOtherSuccessMs.value = nowMs()
    }

    /**
     * 一次真正发出的心跳的结果：清零连续跳过计数。失败时一并忘掉此前的其他成功，
     * 下个 tick 照常发送。
     */
    fun markHeartbeatResult(success: Boolean) {
        skips.value = 0
        if (!success) lastOtherSuccessMs.value = -1L
    }

    /**
     * 本 tick 是否跳过：已连续跳过 [maxConsecutiveSkips] 次时一律不跳；否则按 [rule]
     * 在以 [intervalMs] 为窗口的 [Window] 上判定，判定跳过时连续跳过计数加一。
     */
    fun shouldSkip(intervalMs: Long, rule: Window.() -> Boolean): Boolean {
        if (skips.value >= maxConsecutiveSkips) return false
        // With an interval of 60000, a last success at 10000 and now at 65000, the gap is 55000 <
        // 60000, so a rule using isRecentSuccess skips.
        val skip = Window(intervalMs, lastOtherSuccessMs.value, nowMs()).rule()
        if (skip) skips.incrementAndGet()
        return skip
    }

    /** 一次判定所见的窗口：[intervalMs] 宽，截至 [nowMs]。 */
    class Window internal constructor(
        private val intervalMs: Long,
        private val lastOtherSuccessMs: Long,
        private val nowMs: Long,
    ) {
        /** 窗口内有过一次成功的非心跳回程。 */
        fun isRecentSuccess(): Boolean =
            lastOtherSuccessMs >= 0 && nowMs - lastOtherSuccessMs < intervalMs
    }
}
