/*
 * Counts danmaku admitted and dropped as stale after each repopulate and reports them through
 * sink. onRepopulate starts a session from its seek tick; before that, and after the tenth
 * summary, onAdmitTick does nothing. Every 20 ticks from the seek tick, one AdmitSummary closes
 * the current window and the per-window totals restart.
 */
package com.yy.myuko.feature.danmaku.api

/**
 * 跳转/换代后的入队观测计数器。
 *
 * - 由 [onRepopulate] 注入起算 tick [seekTick]，此后每 20 步产一条 [DanmakuSessionDebugStat.AdmitSummary]
 * - 共产出 10 条后停止计数，直到下一次 [onRepopulate]
 */
internal class DanmakuSeekDebugCounter(private val sink: (DanmakuSessionDebugStat) -> Unit) {
    // 当前会话起算的 tick（-1 = 无活跃会话）。
    private var seekTick = -1L
    // 当前窗口内首次 admit 的时间（-1 = 尚未记录）。
    private var fromMs = -1L
    private var admitted = 0
    private var droppedStale = 0
    // 当前窗口内入队弹幕的最大滞后（-1 = 无样本）。
    private var oldestAgeMs = -1L
    // 已产出的 AdmitSummary 序号。
    private var second = 0

    /**
     * 换代到新 Repopulate 时调用：上报统计并以 [seekTick] 为会话起点重置计数。
     */
    fun onRepopulate(stat: DanmakuSessionDebugStat.Repopulate, seekTick: Long) {
        sink(stat)
        this.seekTick = seekTick
        this.second = 0
        resetSecond()
    }

    private fun resetSecond() {
        fromMs = -1L
        admitted = 0
        droppedStale = 0
        oldestAgeMs = -1L
    }

    /**
     * 每次 admit 时调用；tick 差 % 20 == 0 时产一个 AdmitSummary。
     */
    fun onAdmitTick(tick: Long, fromMs: Long, events: List<DanmakuEvent.Add>, selectedCount: Int, droppedCount: Int) {
        if (seekTick < 0L) return
        if (this.fromMs < 0L) {
            this.fromMs = fromMs
        }
        admitted += selectedCount
        droppedStale += droppedCount
        // Only the first selectedCount events count toward the maximum lag, so events must hold at
        // least that many entries.
        for (index in 0 until selectedCount) {
            oldestAgeMs = maxOf(oldestAgeMs, events[index].lateMillis)
        }
        // With seekTick 100, admits at ticks 100, 120 and 140 each emit a summary, while tick 110
        // only accumulates.
        if ((tick - seekTick) % TICKS_PER_SUMMARY != 0L) return
        second += 1
        val oldestLateMs = oldestAgeMs.takeIf { it >= 0L }
        // The window runs from its first admit's fromMs to this call's fromMs; the lag is null
        // when nothing was selected.
        sink(DanmakuSessionDebugStat.AdmitSummary(second, this.fromMs, fromMs, admitted, droppedStale, oldestLateMs))
        resetSecond()
        if (second >= MAX_SUMMARIES) {
            seekTick = -1L
        }
    }

    private companion object {
        private const val TICKS_PER_SUMMARY = 20L
        private const val MAX_SUMMARIES = 10
    }
}
