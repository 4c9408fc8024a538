/*
 * Flattens a domain PlaybackDiagnosticReport into the serializable body of the diagnostic call.
 * Nested context fields are lifted to the top level, and enums are turned into their names.
 */
package com.yy.myuko.shared.data.playback.model

import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticReport
import kotlinx.serialization.Serializable

/** "playback.diagnostic" 的请求体：诊断事件拍平后的字段（缺省的不发）。 */
@Serializable
data class PlaybackDiagnosticRequest(
    val eventType: String,
    val reportedAt: Long,
    val sessionId: String,
    val videoId: String,
    val playerCode: String? = null,
    val episodeName: String? = null,
    val qualityCode: String? = null,
    val firstFrameMs: Long? = null,
    val mediaHost: String? = null,
    val stallCount: Int? = null,
    val stallTotalMs: Long? = null,
    val positionMs: Long? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val httpStatusCode: Int? = null,
    val networkType: String? = null,
    val playerCore: String? = null,
    val decodeMode: String? = null,
    val sampleRate: Double = 1.0,
    val sessionEnd: Boolean = false,
    val serverTraceIds: List<String> = emptyList(),
    val extra: Map<String, String> = emptyMap(),
)

/**
 * videoId, playerCode, episodeName and qualityCode come from report.context, and every other field
 * is copied under the same name. eventType and decodeMode are sent by enum name, so renaming a
 * constant changes the value the server receives. A null decodeMode stays null.
 */
fun PlaybackDiagnosticReport.toRequest(): PlaybackDiagnosticRequest = PlaybackDiagnosticRequest(
    eventType = eventType.name,
    reportedAt = reportedAt,
    sessionId = sessionId,
    videoId = context.videoId,
    playerCode = context.playerCode,
    episodeName = context.episodeName,
    qualityCode = context.qualityCode,
    firstFrameMs = firstFrameMs,
    mediaHost = mediaHost,
    stallCount = stallCount,
    stallTotalMs = stallTotalMs,
    positionMs = positionMs,
    errorCode = errorCode,
    errorMessage = errorMessage,
    httpStatusCode = httpStatusCode,
    networkType = networkType,
    playerCore = playerCore,
    decodeMode = decodeMode?.name,
    sampleRate = sampleRate,
    sessionEnd = sessionEnd,
    serverTraceIds = serverTraceIds,
    extra = extra,
)
