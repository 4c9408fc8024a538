/*
 * Holds the latest low-throughput verdict and drops it once playback moves to another episode or
 * buffers at a different quality code. target() checks it against the current state.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

/**
 * 保存最近一次网速不足判定：换集，或缓冲时集/档与判定不符即清除；
 * target() 据此给出重开目标档。
 */
internal class LowThroughputReopenVerdicts {
    /**
     * Volatile, so a write from one thread is seen by reads on other threads.
     */
    @Volatile
    private var verdict: NetInsufficientVerdict? = null

    fun onBuffering(episodeKey: String, currentCode: String) {
        val v = verdict ?: return
        // Codes compare case-insensitively, so "HD" and "hd" keep the verdict.
        if (v.episodeKey != episodeKey || !v.fromCode.equals(currentCode, ignoreCase = true)) {
            verdict = null
        }
    }

    fun onEpisode(episodeKey: String) {
        // A verdict for the same key survives. A null verdict stays null.
        if (verdict?.episodeKey != episodeKey) verdict = null
    }

    fun record(verdict: NetInsufficientVerdict) {
        this.verdict = verdict
    }

    fun target(
        episodeKey: String,
        currentCode: String?,
        pickSeq: Int,
        qualities: List<VideoQualityUi>,
    ): VideoQualityUi? = lowThroughputReopenTarget(verdict, episodeKey, currentCode, pickSeq, qualities)
}
