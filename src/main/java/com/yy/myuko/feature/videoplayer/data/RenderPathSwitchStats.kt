package com.yy.myuko.feature.videoplayer.data

/** Frame windows before and after the last render-path switch [from] -> [to]. */
data class RenderPathSwitchStats(
    val from: String,
    val to: String,
    val before: FrameStatsWindow?,
    val after: FrameStatsWindow?,
    val afterWindowMs: Long?,
)
