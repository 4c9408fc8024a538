/*
 * Counts decoder-resource retries for one tag at a time. The count restarts when the tag changes
 * or a failure arrives over 30 seconds after the previous one.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/**
 * 解码器资源类失败的有限重试计数：按剧集标记累计，换标记或距上次失败超过 30s 后重新计数。
 */
internal class DecoderReclaimBudget {
    private var episodeTag: String? = null
    private var attempts: Int = 0
    private var lastFailureAtMs: Long = 0L

    /** 追加一次重试，返回累计次数（≥1）。 */
    fun nextAttempt(tag: String, lastFailureAtMs: Long): Int {
        // Example: a previous failure at 10_000 and a new one at 45_000 differ by 35_000 > 30_000,
        // so the count restarts and this returns 1.
        if (this.episodeTag != tag || lastFailureAtMs - this.lastFailureAtMs > 30_000L) {
            this.episodeTag = tag
            attempts = 0
        }
        attempts += 1
        this.lastFailureAtMs = lastFailureAtMs
        return attempts
    }

    /** 该标记的重试周期是否已开始。 */
    fun isPending(tag: String): Boolean = this.episodeTag == tag && attempts > 0

    /** 清零，下一轮使用独立预算。 */
    fun reset() {
        episodeTag = null
        attempts = 0
        lastFailureAtMs = 0L
    }
}
