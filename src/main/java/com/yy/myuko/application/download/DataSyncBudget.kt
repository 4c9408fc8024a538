/*
 * Tracks how much foreground online time has been used in a rolling 24-hour window. Usage is
 * persisted in a Store as a string of start:duration segments. Foreground start, stop and
 * checkpoint calls open and close one running segment; closing it appends the segment to the
 * stored list, dropping segments outside the window and keeping at most MAX_SEGMENTS. usedMillis
 * and remainingMillis add the stored segments to the live running time.
 */
package com.yy.myuko.application.download

/**
 * 「前台联网时长」累计账本。
 *
 * 持久化形态：滚动 24 小时窗口内的「已完成时段」列表（[Store.segments]）。
 * 用量 = 仍在 24h 窗口内的已完成时段时长 + 当前进行中时段（[runningMillis]）的实时流逝。
 * [checkpoint] 把距上次起点的流逝结清为一段并从此刻重新起段，因此同一段不会被重复计入。
 *
 * 墙钟（startWall / wallNow）只用于时段起点与 24h 窗口裁剪；时长本身全部由单调 [elapsedNow] 计量。
 *
 * 线程：本类不加并发原语，调用方需串行调用。
 */
class DataSyncBudget(
    private val store: Store,
    /** 进程单调时钟（elapsedRealtime 语义）。 */
    private val elapsedNow: () -> Long,
    /** 墙钟（System.currentTimeMillis 语义）。用于时段起点与 24h 窗口裁剪。 */
    private val wallNow: () -> Long,
) {

    /** 持久化的一个已完成时段。[startWall] 为起点墙钟（仅窗口裁剪用），[durationMs] 为单调计时长度。 */
    data class Segment(val startWall: Long, val durationMs: Long) {
        val endWall: Long get() = startWall + durationMs
    }

    /**
     * 单个字符串键的持久化槽位，由平台侧实现。
     */
    interface Store {
        var segments: String
    }

    /** 进行中段的起点（单调时钟）；-1 表示没有进行中段。 */
    private var runningSinceElapsed: Long = -1L
    /**
     * Wall-clock start of the running segment. It only means something while runningSinceElapsed
     * is non-negative, and it becomes the startWall of the saved segment.
     */
    private var runningSinceWall: Long = 0L

    /**
     * 进入前台后调用：以当前时刻为当前段起点。幂等 —— 已有进行中段时保留。
     */
    fun onForegroundStarted() {
        if (runningSinceElapsed >= 0L) return
        runningSinceElapsed = elapsedNow()
        runningSinceWall = wallNow()
    }

    /**
     * 离开前台时调用：把当前进行中段结清为一段已完成时段并持久化，清掉进行中状态。
     * 幂等 —— 无进行中段时为空操作。
     */
    fun onForegroundStopped() {
        if (runningSinceElapsed < 0L) return
        closeRunningSegment()
        runningSinceElapsed = -1L
    }

    /**
     * 周期性结清：把到目前为止的进行中段持久化，并把进行中段起点重置到现在再继续累计。
     * 与 [onForegroundStopped] 的差别仅是**最后一行重新起段而非停表**。
     * 幂等 —— 无进行中段时为空操作。
     */
    fun checkpoint() {
        if (runningSinceElapsed < 0L) return
        closeRunningSegment()
        runningSinceElapsed = elapsedNow()
        runningSinceWall = wallNow()
    }

    /** 结清当前进行中段为一段已完成时段（裁近 24h 窗口）并持久化；调用方负责置 [runningSinceElapsed]。 */
    private fun closeRunningSegment() {
        val dur = runningMillis()
        val now = wallNow()
        val windowStart = now - WINDOW_MS
        // 结清当前段为一段「已完成时段」落库，再统一裁剪到 24h 窗口并限长。
        val inWindow = loadSegments().filter { it.endWall > windowStart }
        // A running segment of zero length is not stored. For example, a segment that ended 30 h
        // ago is dropped, and with 513 candidates only the newest 512 are kept.
        val kept = (if (dur > 0L) inWindow + Segment(runningSinceWall, dur) else inWindow)
            .takeLast(MAX_SEGMENTS)
        store.segments = encodeSegments(kept)
    }

    /**
     * 重置用量从 0 开始。同时清掉进行中段（若正在前台）并以当前时刻重起一段，保证重置后仍在计时。
     */
    fun reset() {
        // Stored segments are wiped. An active running segment restarts at now, so time before the
        // reset is not counted, while an idle budget stays idle.
        store.segments = ""
        if (runningSinceElapsed >= 0L) {
            runningSinceElapsed = elapsedNow()
            runningSinceWall = wallNow()
        }
    }

    /** 当前 24h 窗口内已用前台联网时长（ms）= 窗口内已完成时段 + 进行中段流逝。 */
    fun usedMillis(): Long {
        val wallNow = wallNow()
        val windowStart = wallNow - WINDOW_MS
        // Example with a window that starts at W: a 30-minute segment starting at W minus 10
        // minutes contributes 20 minutes, and a segment that ended before W contributes 0.
        val completed = loadSegments().sumOf { seg ->
            val clampedStart = seg.startWall.coerceAtLeast(windowStart)
            // 起点或终点晚于当前墙钟（墙钟回拨）的时段按完整时长计入；其余按窗口起点裁剪。
            if (seg.startWall > wallNow || seg.endWall > wallNow) {
                seg.durationMs
            } else {
                (seg.endWall - clampedStart).coerceAtLeast(0L)
            }
        }
        // The running segment is added in full by the monotonic clock, not clipped to the window.
        return completed + runningMillis()
    }

    /** 当前进行中段自起点以来的流逝时长（ms）；未在前台则为 0。 */
    private fun runningMillis(): Long =
        if (runningSinceElapsed >= 0L) (elapsedNow() - runningSinceElapsed).coerceAtLeast(0L) else 0L

    /**
     * 当前 24h 窗口内剩余前台联网时长（ms）。
     * 预算 ≤ 0 表示「无此限制」→ 返回 null。
     */
    fun remainingMillis(budgetMinutes: Int): Long? =
        if (budgetMinutes <= 0) null else (budgetMinutes * 60_000L - usedMillis()).coerceAtLeast(0L)

    /**
     * Splits on ';' and then ':'. Any token that is malformed or has a non-positive duration is
     * skipped, so unreadable data counts as no usage.
     */
    private fun loadSegments(): List<Segment> =
        store.segments.split(';').mapNotNull { token ->
            val parts = token.split(':')
            if (parts.size != 2) return@mapNotNull null
            val start = parts[0].toLongOrNull() ?: return@mapNotNull null
            val dur = parts[1].toLongOrNull()?.takeIf { it > 0L } ?: return@mapNotNull null
            Segment(start, dur)
        }

    private fun encodeSegments(list: List<Segment>): String =
        list.joinToString(";") { "${it.startWall}:${it.durationMs}" }

    private companion object {
        const val WINDOW_MS = 24L * 60 * 60 * 1000
        // 持久化时段数的上限，仅作防止无界增长的兜底。
        const val MAX_SEGMENTS = 512
    }
}
