package com.yy.myuko.feature.videoplayer.data

/**
 * 一段有边界窗口内的 frame 统计。
 */
data class FrameStatsWindow(
    val presented: Long,
    val jankCount: Long,
    /** 窗口内最大 jank 时长（ms），可为空。 */
    val jankMaxMs: Long?,
)
