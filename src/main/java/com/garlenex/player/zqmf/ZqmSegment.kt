package com.garlenex.player.zqmf

/**
 * Represents a single media segment entry in the ZQMF binary index.
 */
data class ZqmSegment(
    /** Index into [ZqmIndex.variants]. */
    val variantIndex: Int,
    /** Resolved URL string from string pool (populated by parser). */
    val url: String,
    /** Segment size in bytes. */
    val size: Int,
    /** Segment duration in milliseconds. */
    val durationMs: Int,
)
