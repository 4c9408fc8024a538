package com.yy.myuko.shared.domain.playback

import com.yy.myuko.shared.domain.playback.model.VideoQuality

fun interface DecodeCapability {
    /**
     * Implementations decide from the quality rank (its height in lines, as parseQualityRank
     * gives it) alone. The shared unlimited instance returns false for every rank, including zero
     * and negatives.
     */
    fun isTooHeavy(qualityRank: Int): Boolean

    companion object {
        // Capability that never reports a stream as too heavy.
        val unlimited: DecodeCapability = DecodeCapability { _ -> false }
    }
}

/**
 * Qualities with rank zero or below are never treated as too heavy.
 */
fun DecodeCapability.isTooHeavy(quality: VideoQuality): Boolean =
    quality.rank > 0 && isTooHeavy(quality.rank)

fun tooHeavyQualityTitle(qualityDisplay: String): String = "切换至 $qualityDisplay?"
