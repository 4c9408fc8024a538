/*
 * Sums the lengths of wait intervals measured with the injected clock. setRunning opens and closes
 * an interval, totalMs adds any open interval on the fly, and reset clears the sum while an open
 * interval restarts from the current time.
 */
package com.garlenex.player.engine

/**
 * 累积等待 Surface 的总时长：每段等待区间的长度累加。
 */
class SurfaceWaitAccumulator(private val nowMs: () -> Long) {

    private var accumulatedMs = 0L

    /** 当前区间起点；-1 = 无进行中的区间。 */
    private var runningSinceMs = -1L

    val isRunning: Boolean get() = runningSinceMs >= 0L

    fun reset() {
        accumulatedMs = 0L
        // 进行中的区间从当前时刻重新计起。
        if (isRunning) runningSinceMs = nowMs()
    }

    /**
     * 开始或停止计时；停止时把当前区间计入累计。
     */
    fun setRunning(running: Boolean) {
        // Repeated calls with the same state are ignored, so a second setRunning(true) keeps the
        // first start time.
        if (running == isRunning) return
        val t = nowMs()
        if (running) {
            runningSinceMs = t
        } else {
            // If the clock goes backwards, the span counts as zero. For example, a start at 1000
            // and a stop at 1400 adds 400.
            accumulatedMs += (t - runningSinceMs).coerceAtLeast(0L)
            runningSinceMs = -1L
        }
    }

    /** 累计 = 已闭合区间之和 + 当前进行中区间。 */
    fun totalMs(): Long {
        val since = runningSinceMs
        if (since < 0L) return accumulatedMs
        return accumulatedMs + (nowMs() - since).coerceAtLeast(0L)
    }
}
