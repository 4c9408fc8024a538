package com.yy.myuko.feature.videoplayer.data

import com.yy.myuko.feature.videoplayer.player.SplitPathStatsAdapter

/** Source of the split path's frame stats; [snapshot] is null while none are known. */
fun interface SplitPathStatsSource {
    fun snapshot(): SplitPathFrameStats?
}

/** The stats the kernel reports through [splitPathStatsAdapter]. */
fun SplitPathStatsSource(splitPathStatsAdapter: SplitPathStatsAdapter): SplitPathStatsSource =
    SplitPathStatsSource { splitPathStatsAdapter.read() }

/**
 * Dropped and total frames of [stats]: the late drops against the frames released to the surface
 * (the presented count when none were released). Null when either is unknown or nothing was shown.
 */
fun droppedOfTotal(stats: SplitPathFrameStats): Pair<Long, Long>? {
    val dropped = stats.droppedLate ?: return null
    val total = stats.released ?: stats.presented ?: return null
    if (total <= 0L) return null
    return dropped to total
}

@JvmName("droppedOfTotalOf")
fun SplitPathFrameStats.droppedOfTotal(): Pair<Long, Long>? = droppedOfTotal(this)
