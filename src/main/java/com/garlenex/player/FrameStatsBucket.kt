package com.garlenex.player

/**
 * 按 path + decoder 分的帧统计桶。
 */
public data class FrameStatsBucket(
    public val path: String,
    public val decoder: String,
    public val presented: Long,
    public val released: Long,
    public val droppedLate: Long,
    public val jankCount: Long,
    public val jankMaxMs: Long,
)
