package com.yy.myuko.shared.domain.playback.model

/** 档位换源自动降级的语义诊断。 */
data class QualityExchangeFallback(
    val from: String,
    val to: String,
    val reason: String,
)
