package com.yy.myuko.shared.domain.playback.model

/** 诊断事件类型。 */
enum class PlaybackDiagnosticEventType { FirstFrame, Stall, Error, SessionEnd }

/** 失败资源类别。 */
enum class PlaybackDiagnosticFailedResourceKind { Manifest, Segment, Key, Other }

/** 卡顿场景。 */
enum class PlaybackDiagnosticStallScene { Startup, Seek, Playback }

/** 解码模式：硬解 / 软解 / 未知。 */
enum class PlaybackDecodeMode { Hard, Software, Unknown }

/** 一次诊断事件所属的播放上下文。 */
data class PlaybackDiagnosticContext(
    val videoId: String,
    val playerCode: String? = null,
    val episodeName: String? = null,
    val qualityCode: String? = null,
)

/** 最近一次媒体请求的耗时；[ongoing] 为真时 [elapsedMs] 是已等待时长。 */
data class PlaybackDiagnosticTransferTiming(
    val elapsedMs: Long,
    val responseMs: Long?,
    val firstByteMs: Long?,
    val ongoing: Boolean,
)

/** 拿到诊断码的播放失败。 */
data class PlaybackDiagnosticFailure(
    val code: String,
    val message: String?,
    val causeClass: String? = null,
    val host: String? = null,
    val durationMs: Long? = null,
    val httpStatusCode: Int? = null,
)

/** 起播所处阶段。 */
enum class PlaybackStartupStage { PageGate, Access, PreRoll, Exchange, Player }
