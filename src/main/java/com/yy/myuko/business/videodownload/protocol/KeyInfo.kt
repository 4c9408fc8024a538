package com.yy.myuko.business.videodownload.protocol

/** An #EXT-X-KEY: [method], key [url], optional [iv], and the segment indices it applies to. */
data class KeyInfo(
    val method: String,
    val url: String,
    val iv: String?,
    val segmentRange: IntRange,
)
