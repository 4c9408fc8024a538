/*
 * Turns a cast session snapshot into system media-control output and suppresses repeats.
 * systemControlInput yields device name, playback and control availability only while connected.
 * decide then builds metadata, playback state and notification models, compares each with the last
 * one it emitted, and returns null for any that is unchanged. The three stored values are mutable
 * state shared across calls, so reset or invalidateNotification must be called when what was
 * posted is lost. Playback position is not compared directly; it is extrapolated from the last
 * pushed sample.
 */
package com.yy.myuko.application.cast

import com.yy.myuko.shared.domain.cast.CastRemotePlayback
import com.yy.myuko.shared.domain.cast.CastSessionSnapshot
import com.yy.myuko.shared.domain.cast.CastSessionState
import kotlin.math.abs

/**
 * 系统控件的相等门控：与上次渲染值相等时不重发。
 *
 * 播放状态以上次推送的位点/时间/速度外推当前进度；模型变更、或外推位点与真实位点
 * 偏差超过阈值时才重发。
 */
internal class CastSystemControlRenderGate {
    /**
     * The last values handed out. Null means nothing has been emitted yet, so the next decide
     * emits that part unconditionally.
     */
    private var lastMetadata: CastMediaMetadataModel? = null
    private var lastPlaybackState: CastPlaybackStateUpdate? = null
    private var lastNotification: CastNotificationModel? = null

    /** 清除通知去重，下次 decide 强制重建通知。 */
    fun invalidateNotification() {
        lastNotification = null
    }

    /** 清除全部去重状态，下次 decide 全部重发。 */
    fun reset() {
        lastMetadata = null
        lastPlaybackState = null
        lastNotification = null
    }

    /**
     * Each part is gated on its own, so a decision can carry any mix of the three. A stored value
     * changes only when that part is returned, so the comparison is always against what was
     * actually emitted.
     */
    fun decide(
        input: CastSystemControlInput,
        canPost: Boolean,
        foregroundServiceRunning: Boolean,
        nowMillis: Long,
    ): CastSystemControlRenderDecision {
        val playback = input.playback
        // With no playback, the duration is 0 and the title falls back to a fixed placeholder,
        // which still forms a comparable model.
        val durationMillis = playback?.let(::systemControlDurationMillis) ?: 0L
        val metadata = CastMediaMetadataModel(
            title = playback?.episodeName ?: "电视观看中",
            artist = playback?.videoTitle.orEmpty(),
            durationMillis = durationMillis,
        ).takeIf { it != lastMetadata }
        if (metadata != null) lastMetadata = metadata

        // A null playback counts as playing. Speed stays 0 unless the remote is playing and not
        // preparing, which freezes extrapolation.
        val state = CastPlaybackStateModel(
            controls = input.controls,
            isPlaying = !(playback != null && !playback.isPlaying),
            // 未在推进（暂停或准备中）时传 0，进度冻结。
            speed = if (playback != null && playback.isAdvancing) playback.playbackSpeed else 0f,
        )
        val truePosition = playback?.let { systemControlPositionMillis(playback, nowMillis) } ?: 0L
        val last = lastPlaybackState
        // Resend when nothing was pushed yet, when the model changed, or when drift exceeds 2000
        // ms. Example: a sample of 10000 ms pushed at time 1000 with speed 1.0 extrapolates to
        // 13000 at time 4000. A true position of 16000 drifts by 3000 and forces an update; 14500
        // does not.
        val playbackUpdate =
            if (last == null ||
                last.model != state ||
                abs(truePosition - last.extrapolatedPositionMillis(nowMillis)) > POSITION_RESYNC_MILLIS
            ) {
                // The new sample restarts extrapolation from the true position at nowMillis.
                CastPlaybackStateUpdate(state, truePosition, nowMillis).also { lastPlaybackState = it }
            } else {
                null
            }

        // canPost and foregroundServiceRunning are part of the model, so a change in either alone
        // rebuilds the notification even when the text is the same.
        val notification = CastNotificationModel(
            contentTitle = playback?.run { "$videoTitle $episodeName" } ?: "电视观看中",
            contentText = "已投屏到 ${input.deviceName}，投屏中请勿清理",
            isPlaying = !(playback != null && !playback.isPlaying),
            actions = notificationActions(input.controls),
            durationMillis = durationMillis,
            canPost = canPost,
            foregroundServiceRunning = foregroundServiceRunning,
        ).takeIf { it != lastNotification }
        if (notification != null) lastNotification = notification
        return CastSystemControlRenderDecision(metadata, playbackUpdate, notification)
    }

    private companion object {
        /** 外推位点与真实位点允许的最大偏差。 */
        const val POSITION_RESYNC_MILLIS = 2_000L
    }
}

private val CastRemotePlayback.isAdvancing: Boolean
    get() = isPlaying && !isPreparing

/** 优先远端上报的正长度，否则用本地总长（不小于 0）。 */
internal fun systemControlDurationMillis(playback: CastRemotePlayback): Long {
    // A remote duration of 0 or less is ignored. For example, remote 0 with local -5 yields 0.
    val remote = playback.remoteDurationMillis?.takeIf { it > 0 }
    return remote ?: playback.durationMillis.coerceAtLeast(0L)
}

/** 非已连接状态返回 null。 */
internal fun systemControlInput(snapshot: CastSessionSnapshot): CastSystemControlInput? {
    // Any state other than Connected yields null.
    val connected = snapshot.state as? CastSessionState.Connected ?: return null
    return CastSystemControlInput(
        deviceName = connected.deviceName,
        playback = connected.playback,
        controls = snapshot.systemControlAvailability(),
    )
}

/** 推进中按采样时间与速度外推；无采样时间或未推进时返回原值。 */
internal fun systemControlPositionMillis(playback: CastRemotePlayback, nowMillis: Long): Long {
    // Without a sample time, or while paused or preparing, the position is returned unchanged.
    // Elapsed time is clamped at 0, so a sample time later than nowMillis never moves the position
    // backwards.
    val sampledAtMillis = playback.positionSampledAtMillis ?: return playback.positionMillis
    if (!playback.isAdvancing) return playback.positionMillis
    val elapsed = (nowMillis - sampledAtMillis).coerceAtLeast(0L)
    return playback.positionMillis + (elapsed * playback.playbackSpeed).toLong()
}

/** [CastSystemControlRenderGate.decide] 的结果；null 的一项表示与上次渲染相同，不重发。 */
internal data class CastSystemControlRenderDecision(
    val metadata: CastMediaMetadataModel?,
    val playbackState: CastPlaybackStateUpdate?,
    val notification: CastNotificationModel?,
)

/** 通知上按可用控制给出的按钮：上一集、播放/暂停、下一集。 */
internal fun notificationActions(controls: CastSystemControlAvailability): List<CastNotificationAction> = buildList {
    /**
     * The order of the adds fixes the button order: previous, toggle, next.
     */
    if (controls.canGoPrevious) add(CastNotificationAction.Previous)
    if (controls.canTogglePlayback) add(CastNotificationAction.TogglePlayback)
    if (controls.canGoNext) add(CastNotificationAction.Next)
}

/** 已连接时按设备能力与播放队列给出可用的系统控制；未连接时全不可用。 */
internal fun CastSessionSnapshot.systemControlAvailability(): CastSystemControlAvailability {
    // Every flag is false when not connected. Previous and next need the queue to have an episode
    // at offset -1 or 1; a null queue disables both.
    val connected = state is CastSessionState.Connected
    return CastSystemControlAvailability(
        connected && capabilities.canControlPlayback,
        connected && capabilities.canSeek,
        connected && queue?.adjacentEpisode(-1) != null,
        connected && queue?.adjacentEpisode(1) != null,
    )
}
