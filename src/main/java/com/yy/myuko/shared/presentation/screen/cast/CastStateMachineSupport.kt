package com.yy.myuko.shared.presentation.screen.cast

import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import com.yy.myuko.feature.cast.ssdp.ManualProbeResult
import com.yy.myuko.shared.domain.cast.CastRemotePlayback
import com.yy.myuko.shared.domain.cast.CastSessionSnapshot
import com.yy.myuko.shared.domain.cast.CastSessionState
import com.yy.myuko.shared.domain.cast.error.CastError

/** A device in the cast screen's list. */
data class CastDeviceInfo(val deviceInfo: DeviceInfo) {
    val name: String get() = deviceInfo.friendlyName
    val uuid: String get() = deviceInfo.id
}

/** The icon a cast feedback toast shows. */
enum class CastFeedbackIcon { Success, Paused, Resumed, SeekBackward, SeekForward, VolumeUp, VolumeDown, Muted }

/** A short toast confirming a remote command. */
data class CastFeedback(
    val message: String,
    val icon: CastFeedbackIcon = CastFeedbackIcon.Success,
)

/** The blocking toast shown while a connect or a switch is under way. */
data class CastSwitchingNotice(
    val title: String,
    val mediaTitle: String? = null,
    val description: String? = null,
)

/** The compatible-playback button: a recast in flight, and the playback whose recast failed on format. */
data class CastCompatPlaybackUi(
    val inFlight: Boolean = false,
    val formatFailedKey: String? = null,
)

/** A connect or device change that entitlement held back, to resume with a connecting notice. */
internal data class EntitlementBlockedConnect(
    val device: DeviceInfo,
    val changeDevice: Boolean,
)

/** What one search round delivers. */
internal sealed interface DiscoverySignal {
    data class DeviceFound(val device: DeviceInfo) : DiscoverySignal

    data object Started : DiscoverySignal

    data object WindowElapsed : DiscoverySignal
}

/** The result of probing an address the user typed. */
sealed interface CastManualProbeOutcome {
    data class Found(val device: CastDeviceInfo) : CastManualProbeOutcome

    data object NotFound : CastManualProbeOutcome
}

internal fun ManualProbeResult.toOutcome(): CastManualProbeOutcome = when (this) {
    is ManualProbeResult.Found -> CastManualProbeOutcome.Found(CastDeviceInfo(device))
    ManualProbeResult.NotFound -> CastManualProbeOutcome.NotFound
}

/** Identifies one playback on the TV (video, episode, quality) for the compatible-playback button. */
internal fun castCompatPlaybackKey(playback: CastRemotePlayback): String =
    "${playback.videoId}|${playback.episodeNum}|${playback.episodeName}|${playback.quality.code}"

/** The screen's view of a session snapshot; list and search fields stay as they are. */
internal fun fromSession(state: CastState, snapshot: CastSessionSnapshot): CastState {
    val connected = snapshot.state as? CastSessionState.Connected
    return state.copy(
        currentId = connected?.device?.id ?: state.currentId,
        sessionState = snapshot.state,
        playback = connected?.playback,
        capabilities = snapshot.capabilities,
        resumeStartedOver = snapshot.resumeStartedOver,
        seekBlocked = connected != null && !snapshot.capabilities.canSeek,
        episodes = snapshot.queue?.episodes().orEmpty(),
        qualities = snapshot.queue?.qualities.orEmpty(),
        countdown = snapshot.countdown,
        notice = snapshot.notice,
        entitlement = snapshot.entitlement,
        remainingSeconds = snapshot.remainingSeconds,
        coverUrl = snapshot.queue?.coverUrl ?: state.coverUrl,
        isExiting = snapshot.isExiting,
    )
}

internal fun CastError.toUserMessage(): String = when (this) {
    CastError.RouteUnavailable -> "当前线路暂不可投屏，请换条线路试试"
    CastError.DeviceDisconnected -> "与电视的连接已断开"
    is CastError.EntitlementRequired -> "今日投屏时长已用完"
    CastError.EntitlementUnknown -> "暂时查不到投屏权益，请稍后再试"
    CastError.DeviceRejected -> "电视拒绝了本次投屏"
    CastError.UnsupportedMedia -> "电视不支持该视频格式"
    CastError.MediaUnavailable -> "当前视频暂不可投屏"
    CastError.RequestSuperseded -> "已被新的投屏请求取代"
    is CastError.PlaybackUnavailable -> message.ifBlank { "当前视频暂不可投屏" }
    is CastError.QualityUnavailable -> "当前清晰度暂不可投屏"
    CastError.ProxyUnavailable -> "投屏服务启动失败，请重试"
    is CastError.ProxyDisabled -> if (localMedia) "本地视频暂不支持投屏" else "当前视频暂不可投屏"
    CastError.PlaybackStatusUnavailable -> "读不到电视的播放状态"
    CastError.PlaybackNotStarted -> "电视未能开始播放"
    CastError.StopFailed -> "退出投屏失败，请在电视上停止播放"
    CastError.ControlUnavailable -> "电视不支持该操作"
}

/** Failures of casting the local file itself (proxy or format), where casting it online may still work. */
internal fun CastError.isLocalCastFailure(): Boolean = when (this) {
    CastError.ProxyUnavailable,
    is CastError.ProxyDisabled,
    CastError.UnsupportedMedia,
    CastError.PlaybackNotStarted,
    -> true
    else -> false
}

/** A recast that failed because the TV cannot play the format. */
internal fun CastError?.isCompatFormatFailure(): Boolean =
    this == CastError.UnsupportedMedia || this == CastError.PlaybackNotStarted
