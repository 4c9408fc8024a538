package com.garlenex.player

/**
 * 按 path 汇总的帧统计；`segments` 为汇总的分段数。
 */
public data class FrameStatsPathTotal(
    public val path: String,
    public val presented: Long,
    public val released: Long,
    public val droppedLate: Long,
    public val jankCount: Long,
    public val jankMaxMs: Long,
    public val segments: Int,
)
