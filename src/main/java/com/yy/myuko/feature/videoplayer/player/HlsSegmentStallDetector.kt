/*
 * Decides at most once whether an HLS segment fetch has stalled, using samples fed in on each
 * tick. check keeps a time window of byte counts to derive throughput. It tests the in-flight
 * timeout before the slow-rate rule and latches after the first verdict.
 */
package com.yy.myuko.feature.videoplayer.player

/**
 * HLS 段 fetch 停滞检测。
 *
 * 判定：
 * 1. in-flight 且自 [startMs] 起超过 inFlightMs → `in_flight`。
 * 2. 滚动窗口吞吐 < 预期码率 × rateFactor，且缓冲余量已知并低于 lowBufferMs
 *    → `slow_rate`。
 *
 * 裁决一经返回，之后再调永远 null。
 */
internal class HlsSegmentStallDetector(
    private val thresholds: SegmentStallThresholds,
    private val startMs: Long,
) {
    data class Verdict(
        val reason: String,
        val elapsedMs: Long,
        val windowBps: Long,
        val bufferAheadMs: Long?,
    )

    private var fired = false

    // (timeMs, totalBytesRead) 采样点滑窗，头到尾 ≥ windowMs 时定速率。
    private val samples = ArrayDeque<Pair<Long, Long>>()

    /**
     * 每拍采样一次。[expectedBps] ≤0 时跳过速率检查，窗口不足时速率记为 -1。
     * 返回 [Verdict] 表"本次该熔断了"，之后再调永远 null。
     */
    fun check(
        nowMs: Long,
        totalBytesRead: Long,
        expectedBps: Long,
        bufferAheadMs: Long?,
        inFlight: Boolean,
    ): Verdict? {
        if (fired) return null
        samples.addLast(nowMs to totalBytesRead)
        // Drops the head while the next sample already lies windowMs back, so the head is the
        // newest sample at least that old. Example with windowMs 2000 and samples at 0, 1000 and
        // 2500: the head stays 0 and the rate spans 2500 ms.
        while (samples.size > 1 && nowMs - samples[1].first >= thresholds.windowMs) {
            samples.removeFirst()
        }
        val (headMs, headBytes) = samples.first()
        val elapsedMs = nowMs - startMs

        // The positive-span test keeps the division below from dividing by zero.
        val windowEnough = nowMs - headMs >= thresholds.windowMs && nowMs - headMs > 0
        val windowBps = if (windowEnough) (totalBytesRead - headBytes) * 1000L / (nowMs - headMs) else -1L

        val reason = when {
            inFlight && elapsedMs > thresholds.inFlightMs -> "in_flight"
            windowBps >= 0 && expectedBps > 0 &&
                windowBps < expectedBps * thresholds.rateFactor &&
                bufferAheadMs != null && bufferAheadMs < thresholds.lowBufferMs -> "slow_rate"
            else -> return null
        }
        fired = true
        return Verdict(reason, elapsedMs, windowBps, bufferAheadMs)
    }
}
