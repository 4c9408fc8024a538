package com.yy.myuko.shared.data.resolve

/**
 * 兑换请求 inflight 去重 key。
 */
internal data class ExchangeFlightKey(
    val videoId: String,
    val code: String,
    val episodeNum: Int,
    val quality: String,
    val allowServerPlaylist: Boolean,
    val playbackScene: String?,
    val prefetch: Boolean
)
