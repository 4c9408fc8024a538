package com.yy.myuko.shared.domain.playback

/**
 * Playback measurements taken at [atMs], used as the input of the auto-quality decision.
 * Each measurement is nullable.
 */
data class AutoQualitySnapshot(
    val atMs: Long,
    val throughputBps: Long?,
    val bufferAheadMs: Long?,
    val noDataMs: Long?,
)
