package com.yy.myuko.shared.domain.playback

import com.yy.myuko.shared.domain.playback.model.VideoQuality

/**
 * Qualities with rank zero or below are never treated as too heavy.
 */
fun DecodeCapability.isTooHeavy(quality: VideoQuality): Boolean =
    quality.rank > 0 && isTooHeavy(quality.rank)

fun tooHeavyQualityTitle(qualityDisplay: String): String = "切换至 $qualityDisplay?"
