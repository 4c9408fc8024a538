/*
 * Converts a caller-supplied monotonic nanosecond clock into shimmer sweep progress. The first
 * advance call pins the start time. Each call derives progress from elapsed time and returns when
 * the next frame is due, so quiet phases can be skipped. reset makes the next advance start over.
 */
package com.yy.myuko.core.ui.foundation.widgets

/**
 * 亮带扫光时钟（拆成可测的纯逻辑）：把调用方传入的单调 `now`（纳秒）折成扫光进度。
 *
 * 节奏：
 *  - [ImageShimmerPolicy.Continuous]：1.1s 扫一遍亮带，无限循环。
 *  - 其他 policy：前 2.2s 为**首轮突发**（两遍扫光）；之后以 3s 为一循环——先静止 1.9s
 *    （[progress] 停在 1f），再扫 1.1s。
 */
class ShimmerSweep(var policy: ImageShimmerPolicy) {
    /**
     * Long.MIN_VALUE marks "not started"; isInfinite also checks it.
     */
    private var startNanos = Long.MIN_VALUE
    // 是否已走完首轮突发。
    private var pastBurst = false

    // Continuous，或已开始且走完首轮突发：动画不再自行结束。
    val isInfinite: Boolean
        get() = policy == ImageShimmerPolicy.Continuous || (startNanos != Long.MIN_VALUE && pastBurst)
    var progress: Float = 0f
        private set

    /**
     * 按 [now] 推进一拍，返回下一拍的 `now`：静止段直接返回静止结束的时刻，其余情形返回 [now]。
     */
    fun advance(now: Long): Long {
        if (startNanos == Long.MIN_VALUE) startNanos = now
        val t = now - startNanos
        if (policy == ImageShimmerPolicy.Continuous) {
            progress = (t % SWEEP_NANOS) / SWEEP_NANOS.toFloat()
            return now
        }
        if (t < BURST_NANOS) {
            // 首轮突发：连扫两遍。
            progress = (t % SWEEP_NANOS) / SWEEP_NANOS.toFloat()
            pastBurst = false
            return now
        }
        pastBurst = true
        // Example: at 2.7s elapsed, loop is 0.5s, so progress stays 1 and the next frame is due
        // 1.4s later. At 4.6s elapsed, loop is 2.4s and progress becomes 0.5/1.1, about 0.45.
        val loop = (t - BURST_NANOS) % PERIOD_NANOS
        if (loop < QUIET_NANOS) {
            // 静止段：亮带停在末端，下一拍直接跳到静止结束。
            progress = 1f
            return now + (QUIET_NANOS - loop)
        }
        progress = (loop - QUIET_NANOS) / SWEEP_NANOS.toFloat()
        return now
    }

    fun reset() {
        startNanos = Long.MIN_VALUE
        progress = 0f
    }

    private companion object {
        private const val SWEEP_MS = 1100L
        private const val QUIET_MS = 1900L
        // 首轮突发窗：两遍扫光。
        private const val BURST_MS = 2 * SWEEP_MS
        private const val SWEEP_NANOS = SWEEP_MS * 1_000_000L
        private const val QUIET_NANOS = QUIET_MS * 1_000_000L
        private const val BURST_NANOS = BURST_MS * 1_000_000L
        private const val PERIOD_NANOS = (SWEEP_MS + QUIET_MS) * 1_000_000L
    }
}
