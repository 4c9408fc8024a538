package com.yy.myuko.shared.domain.ad.renderproof

/**
 * 「真在播放」判定阈值。
 *
 * @param minVisibleRatio 最小可见比例，达到后才计入时长。
 * @param minFrames 最少有效绘制帧数。
 * @param minDwellMs 最短有效播放时长。
 * @param minFrameGapMs 两个计数帧之间的最小间隔。
 */
data class AdRenderThresholds(
    val minVisibleRatio: Float = 0.5f,
    val minFrames: Int = 1,
    val minDwellMs: Long = 3_000L,
    val minFrameGapMs: Long = 8L,
)
