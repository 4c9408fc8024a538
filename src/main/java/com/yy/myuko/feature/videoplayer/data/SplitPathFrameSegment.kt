/*
 * Frame and jank totals for one render-path span; decoder may be null.
 */
package com.yy.myuko.feature.videoplayer.data

data class SplitPathFrameSegment(
    val renderPath: String,
    val decoder: String?,
    val ongoing: Boolean,
    val presented: Long,
    val jankCount: Long,
    val jankMaxMs: Long,
)
