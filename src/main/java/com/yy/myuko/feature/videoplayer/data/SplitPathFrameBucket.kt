/*
 * Holds presented-frame and jank totals for one render path and decoder.
 */
package com.yy.myuko.feature.videoplayer.data

data class SplitPathFrameBucket(
    val renderPath: String,
    val decoder: String,
    val presented: Long,
    val jankCount: Long,
    val jankMaxMs: Long,
)
