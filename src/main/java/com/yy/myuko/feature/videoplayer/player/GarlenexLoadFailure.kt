package com.yy.myuko.feature.videoplayer.player

/**
 * Media3 加载失败的内部诊断事实，可转换为 [PlayerErrorDetails] / [PlayerLoadFailure]。
 */
internal data class GarlenexLoadFailure(
    val sessionId: Long,
    val httpStatusCode: Int?,
    val errorCauseClass: String,
    val resourceKind: PlayerFailedResourceKind,
    val resourceUrl: String? = null,
    val requestAttempt: Int? = null,
    val requestDurationMs: Long? = null,
    val requestTtfbMs: Long? = null,
    val requestBytesLoaded: Long? = null,
    val cdnRequestId: String? = null,
    val clientRequestId: String? = null,
)
