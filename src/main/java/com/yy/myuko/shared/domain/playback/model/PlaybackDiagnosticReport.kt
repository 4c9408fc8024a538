package com.yy.myuko.shared.domain.playback.model

/**
 * 播放诊断事件上报模型：把一次播放诊断事件的事实拍平成一行结构化数据。
 */
data class PlaybackDiagnosticReport(
    val eventType: PlaybackDiagnosticEventType,
    val reportedAt: Long,
    val sessionId: String,
    val context: PlaybackDiagnosticContext,
    val firstFrameMs: Long? = null,
    val mediaHost: String? = null,
    val stallCount: Int? = null,
    val stallTotalMs: Long? = null,
    val maxStallMs: Long? = null,
    val positionMs: Long? = null,
    val playedMs: Long? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val httpStatusCode: Int? = null,
    val errorCauseClass: String? = null,
    val failedResourceKind: PlaybackDiagnosticFailedResourceKind? = null,
    val failedResourceUrl: String? = null,
    val requestAttempt: Int? = null,
    val requestDurationMs: Long? = null,
    val requestTtfbMs: Long? = null,
    val requestBytesLoaded: Long? = null,
    val mediaStartTimeMs: Long? = null,
    val mediaEndTimeMs: Long? = null,
    val trackBitrateBps: Long? = null,
    val trackWidth: Int? = null,
    val trackHeight: Int? = null,
    /** CDN 请求 id */
    val cdnRequestId: String? = null,
    /** 网络类型 */
    val networkType: String? = null,
    /** 播放核心 */
    val playerCore: String? = null,
    val appVersion: String? = null,
    val osVersion: String? = null,
    val deviceModel: String? = null,
    /** 平均下载速度（bps） */
    val averageDownloadSpeedBps: Long? = null,
    /** 卡顿前的下载速度（bps） */
    val preStallDownloadSpeedBps: Long? = null,
    /** 卡顿期间的下载速度（bps） */
    val stallDownloadSpeedBps: Long? = null,
    /** 卡顿期间的最低下载速度（bps） */
    val stallMinDownloadSpeedBps: Long? = null,
    /** 卡顿期间的最长无数据时间（ms） */
    val stallMaxNoDataMs: Long? = null,
    /** 卡顿期间的最高首字节耗时（ms） */
    val stallMaxTtfbMs: Long? = null,
    /** 卡顿期间的最长请求耗时（ms） */
    val stallMaxRequestDurationMs: Long? = null,
    /** 卡顿开始时的缓冲时长（ms） */
    val stallStartBufferMs: Long? = null,
    /** 媒体码率（bps） */
    val mediaBitrateBps: Long? = null,
    /** 卡顿场景 */
    val stallScene: PlaybackDiagnosticStallScene? = null,
    /** 解码模式 */
    val decodeMode: PlaybackDecodeMode? = null,
    /** 本次事件的采样率，缺省 1.0 即全量 */
    val sampleRate: Double = 1.0,
    /** 本次上报是否绕过采样强制上报 */
    val sampleForced: Boolean = false,
    /** 服务端 traceId 列表 */
    val serverTraceIds: List<String> = emptyList(),
    /** 附加的键值信息 */
    val extra: Map<String, String> = emptyMap(),
    /** 感知卡顿次数；null 表示未采集 */
    val perceivedStallCount: Int? = null,
    /** 本次上报是否为会话结束时的上报 */
    val sessionEnd: Boolean = false,
    /** 会话已持续时长（ms） */
    val sessionAgeMs: Long? = null,
    /** 本会话是否已上报过长卡顿 */
    val longStallReported: Boolean = false,
    /** 广告等待时长（ms） */
    val adGateWaitMs: Long? = null,
)
