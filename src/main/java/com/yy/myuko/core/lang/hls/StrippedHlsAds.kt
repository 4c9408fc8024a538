package com.yy.myuko.core.lang.hls

/** [stripHlsAdSegments] 的剔除结果。 */
data class StrippedHlsAds(
    val body: String,
    val adCount: Int,
    val adDurationMs: Long,
    val mainDurationMs: Long,
)
