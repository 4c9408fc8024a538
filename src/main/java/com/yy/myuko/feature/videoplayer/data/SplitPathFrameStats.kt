/*
 * Gathers frame counters with per-bucket and per-segment breakdowns plus separate direct and gl
 * totals.
 */
package com.yy.myuko.feature.videoplayer.data

/**
 * Every field has a default, scalars null and lists empty, so SplitPathFrameStats() builds a blank
 * instance.
 */
data class SplitPathFrameStats(
    val presented: Long? = null,
    val released: Long? = null,
    val droppedLate: Long? = null,
    val jankCount: Long? = null,
    val jankMaxMs: Long? = null,
    val renderPath: String? = null,
    val decoder: String? = null,
    val buckets: List<SplitPathFrameBucket> = emptyList(),
    val direct: SplitPathTotal? = null,
    val gl: SplitPathTotal? = null,
    val segments: List<SplitPathFrameSegment> = emptyList(),
)
