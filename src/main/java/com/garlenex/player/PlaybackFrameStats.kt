/*
 * Collects nullable frame totals with optional breakdowns by bucket, render path and segment; most
 * fields default to null or empty, so partial stats can be built.
 */
package com.garlenex.player

data class PlaybackFrameStats(
    val presented: Long?,
    val released: Long?,
    val droppedLate: Long?,
    val jankCount: Long?,
    val jankMaxMs: Long?,
    val expectedIntervalMs: Double? = null,
    val renderPath: String? = null,
    val decoder: String? = null,
    val buckets: List<FrameStatsBucket> = emptyList(),
    val direct: FrameStatsPathTotal? = null,
    val gl: FrameStatsPathTotal? = null,
    val segments: List<FrameStatsSegment> = emptyList(),
    val presentPace: FramePresentPace? = null
) {
    companion object {
        const val MAX_SEGMENTS = 16
    }
}
