/*
 * Holds frame counts and jank figures for one numbered playback segment on one render path.
 */
package com.garlenex.player

data class FrameStatsSegment(
    val index: Int,
    val path: String,
    val decoder: String?,
    val ongoing: Boolean,
    val presented: Long,
    val released: Long,
    val droppedLate: Long,
    val jankCount: Long,
    val jankMaxMs: Long
)
