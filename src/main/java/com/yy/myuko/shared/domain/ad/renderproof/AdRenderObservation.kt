/*
 * Accumulates one ad session's counted frames, qualifying dwell time and peak visible ratio from
 * play-state, visibility and frame events, with every public call guarded by one lock. Play and
 * visibility events first update their flag, then call refresh. refresh opens a qualifying
 * interval when the ad is playing and the ratio reaches the threshold, and adds the interval's
 * length to dwellMs when it closes. Frames count only while an interval is open and only when they
 * are at least minFrameGapMs apart. freeze snapshots the metrics, including any still-open
 * interval, and after that every event is ignored.
 */
package com.yy.myuko.shared.domain.ad.renderproof

/**
 * 单个广告会话的观测累积器。
 *
 * 维度：
 * - frames：处于合格区间（在播且可见）时绘制的帧数，相邻计数帧间隔不小于 minFrameGapMs；
 * - dwellMs：满足「在播且可见（visibleRatio ≥ 阈值）」的累计时长；
 * - maxVisibleRatio：会话内最大可见比例；
 * - rendered：是否满足 [AdRenderThresholds] 中的帧数与时长阈值。
 *
 * 调用 [freeze] 后指标固定，之后的事件不再改变累积结果。线程安全（锁内判定）。
 *
 * @param thresholds 曝光判定阈值，默认 [AdRenderThresholds]。
 */
class AdRenderObservation(private val thresholds: AdRenderThresholds = AdRenderThresholds()) {
    private val lock = Any()
    private var frames = 0
    private var dwellMs = 0L
    private var maxVisibleRatio = 0f
    private var playing = false
    private var visibleRatio = 0f
    /**
     * Start time of the open qualifying interval, or null while the ad is not qualifying.
     */
    private var qualifyingSinceMs: Long? = null
    /**
     * Long.MIN_VALUE means no frame has been counted yet, so the first frame counts without
     * computing nowMs minus this value.
     */
    private var lastFrameAtMs = Long.MIN_VALUE
    private var frozen: AdRenderMetrics? = null

    /** 以 [nowMs] 为准累积 dwell 并滚动合格区间起点。 */
    private fun refresh(nowMs: Long) {
        val nowQual = playing && visibleRatio >= thresholds.minVisibleRatio
        val since = qualifyingSinceMs
        when {
            nowQual && since == null -> qualifyingSinceMs = nowMs
            !nowQual && since != null -> {
                // Out-of-order timestamps add zero instead of a negative span; for example, since
                // 1000 and now 4500 adds 3500.
                dwellMs += (nowMs - since).coerceAtLeast(0L)
                qualifyingSinceMs = null
            }
        }
    }

    /** [nowMs] 时刻的累计指标（含进行中的合格区间）。 */
    private fun metricsAt(nowMs: Long): AdRenderMetrics {
        // Example: dwellMs 1000 with an interval open since 5000, and nowMs 7500, gives totalDwell
        // 3500, which meets the default 3000.
        val live = qualifyingSinceMs?.let { (nowMs - it).coerceAtLeast(0L) } ?: 0L
        val totalDwell = dwellMs + live
        return AdRenderMetrics(
            rendered = frames >= thresholds.minFrames && totalDwell >= thresholds.minDwellMs,
            frames = frames,
            dwellMs = totalDwell,
            maxVisibleRatio = maxVisibleRatio,
        )
    }

    /** 首次调用时按 [nowMs] 固定指标，之后始终返回同一份结果。 */
    fun freeze(nowMs: Long): AdRenderMetrics = synchronized(lock) {
        // Later calls return the first snapshot whatever nowMs they pass.
        frozen ?: metricsAt(nowMs).also { frozen = it }
    }

    fun onFrameDrawn(nowMs: Long) = synchronized(lock) {
        if (frozen == null && qualifyingSinceMs != null) {
            val prev = lastFrameAtMs
            // With a gap of 8, frames at 100, 105 and 110 count 100 and 110 only, because the gap
            // is measured from the last counted frame.
            if (prev == Long.MIN_VALUE || nowMs - prev >= thresholds.minFrameGapMs) {
                lastFrameAtMs = nowMs
                frames++
            }
        }
    }

    fun onPlayState(isPlaying: Boolean, nowMs: Long) = synchronized(lock) {
        if (frozen == null) {
            playing = isPlaying
            refresh(nowMs)
        }
    }

    fun onVisibleRatio(ratio: Float, nowMs: Long) = synchronized(lock) {
        if (frozen == null) {
            // NaN becomes 0 and other values are clamped to 0..1. The peak is updated even while
            // the ad is not playing.
            visibleRatio = if (ratio.isNaN()) 0f else ratio.coerceIn(0f, 1f)
            if (visibleRatio > maxVisibleRatio) maxVisibleRatio = visibleRatio
            refresh(nowMs)
        }
    }
}
