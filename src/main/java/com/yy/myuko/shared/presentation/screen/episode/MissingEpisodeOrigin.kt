package com.yy.myuko.shared.presentation.screen.episode

/**
 * 下架集的来源选集、续播位置与实际落地的选集。
 */
data class MissingEpisodeOrigin(
    val videoId: String,
    val origin: EpisodeSelection,
    val resumePositionMs: Long,
    val landed: EpisodeSelection,
)
