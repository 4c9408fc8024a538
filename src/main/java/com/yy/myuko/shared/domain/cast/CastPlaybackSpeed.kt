package com.yy.myuko.shared.domain.cast

/** 电视端支持的一档倍速。 */
data class CastPlaybackSpeed(
    val value: Float,
    val label: String,
)
