/*
 * Callers report buffering edges as they happen and call note on each tick; the window and the
 * verdict change only inside note.
 */
package com.yy.myuko.shared.domain.playback

/**
 * 断流判定（自动画质的下降急切路径）：缓冲中长时间收不到数据，或滚动窗口内卡顿次数过多，判为断流。
 * 每次判为断流后清空窗口，从头累计；时间全部由调用方传入。
 */
internal class OutageJudge(
    private val noDataThresholdMs: Long = 4_000L,
    private val windowMs: Long = 30_000L,
    private val maxStallsInWindow: Int = 3,
) {
    private var buffering = false
    /**
     * Buffering starts are counted here and stamped with the time of the next note, since
     * onBufferingStart has no clock.
     */
    private var pendingStallStarts = 0
    private val stallStarts = ArrayDeque<Long>()

    /** 当前窗口内的卡顿次数。 */
    val stallCount: Int get() = stallStarts.size + pendingStallStarts

    fun onBufferingStart() {
        buffering = true
        pendingStallStarts += 1
    }

    fun onBufferingEnd() {
        buffering = false
    }

    /** 推进窗口；返回本次是否判为断流。 */
    fun note(nowMs: Long, throughputBps: Long?, noDataMs: Long?): Boolean {
        repeat(pendingStallStarts) { stallStarts.addLast(nowMs) }
        pendingStallStarts = 0
        // Drops stalls older than windowMs: with 30,000 ms, a stall stamped at 10,000 stays at
        // 40,000 and goes at 40,001.
        while (stallStarts.isNotEmpty() && nowMs - stallStarts.first() > windowMs) stallStarts.removeFirst()
        // Starved only while buffering, with no data for at least noDataThresholdMs and no
        // positive throughput; a null noDataMs counts as 0, so it cannot starve.
        val starved = buffering && (noDataMs ?: 0L) >= noDataThresholdMs && (throughputBps ?: 0L) <= 0L
        val fired = starved || stallStarts.size >= maxStallsInWindow
        if (fired) clearWindow()
        return fired
    }

    fun clearWindow() {
        stallStarts.clear()
        pendingStallStarts = 0
    }

    fun clear() = clearWindow()

    /**
     * Unlike clearWindow, also forgets an ongoing buffering.
     */
    fun reset() {
        clearWindow()
        buffering = false
    }
}
