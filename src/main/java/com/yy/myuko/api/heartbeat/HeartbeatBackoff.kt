package com.yy.myuko.api.heartbeat

/**
 * 心跳失败退避的纯算术：连续失败 n 次后，下个间隔为基础间隔的 2^n 倍，
 * 倍数以 2^[MAX_SHIFT] 封顶；成功（n = 0）即回到基础间隔。
 */
internal object HeartbeatBackoff {

    /** 倍数上限 2^4 = 16（60 秒基础间隔时最长 16 分钟）。 */
    private const val MAX_SHIFT = 4

    /** 按连续失败次数 [failStreak] 算出下个间隔；非正的 [intervalMs] 原样返回。 */
    fun nextIntervalMs(intervalMs: Long, failStreak: Int): Long {
        if (intervalMs <= 0 || failStreak <= 0) return intervalMs
        val factor = 1L shl failStreak.coerceAtMost(MAX_SHIFT)
        // Saturates instead of overflowing for very large base intervals.
        return if (intervalMs > Long.MAX_VALUE / factor) Long.MAX_VALUE else intervalMs * factor
    }

    /** 再失败一次后的连续失败次数（到 [Int.MAX_VALUE] 为止）。 */
    fun nextFailureCount(failStreak: Int): Int =
        if (failStreak == Int.MAX_VALUE) failStreak else failStreak.coerceAtLeast(0) + 1
}
