package com.yy.myuko.shared.data.resolve

/**
 * 兑换请求参数元组。
 */
private data class ExchangeParameters(
    val videoId: String,
    val code: String,
    val episodeNum: Int,
    val quality: String,
    val exchangeToken: String,
    val adSignature: String?,
    val adToken: String?,
    val playbackScene: String?,
    val prefetch: Boolean
)
