package com.yy.myuko.feature.videoplayer.player

/** 过期请求携带的错误上下文 */
data class StaleRequestError(
    val message: String?,
    val kind: PlayerErrorKind,
    val qualityLabel: String,
    val firstFrameRendered: Boolean,
)
