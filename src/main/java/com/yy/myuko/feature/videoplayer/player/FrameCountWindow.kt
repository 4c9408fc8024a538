package com.yy.myuko.feature.videoplayer.player

/**
 * Presented and released frame counts of one play, counted from its first frame: [read] gives the
 * kernel's running totals; the totals at the first frame are the baseline. [currentOrLast] keeps the
 * last good pair when a read gives none.
 */
internal class FrameCountWindow(private val read: () -> Pair<Long, Long?>?) {
    private var baseline: Pair<Long, Long?>? = null
    private var last: Pair<Long, Long>? = null

    @Synchronized
    fun restart() {
        baseline = null
        last = null
    }

    @Synchronized
    fun onFirstFrame() {
        if (baseline == null) baseline = runCatching { read() }.getOrNull()
    }

    /** Frames presented and released since the first frame; null before it or when unread. */
    @Synchronized
    fun current(): Pair<Long, Long>? {
        val base = baseline ?: return null
        val now = runCatching { read() }.getOrNull() ?: return null
        val released = now.second ?: return null
        val presented = (now.first - base.first).coerceAtLeast(0L)
        val releasedSince = (released - (base.second ?: 0L)).coerceAtLeast(0L)
        return (presented to releasedSince).also { last = it }
    }

    @Synchronized
    fun currentOrLast(): Pair<Long, Long>? = current() ?: last
}
