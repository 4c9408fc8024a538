/*
 * Pure helpers that decide what the cast entry of the episode page does. They work from the cast
 * session snapshot and the page's Active state. castingVideoIdOf settles which video the TV plays,
 * and castEntryReturnsToRemote with castEntryRouteOf chooses between going back to the remote and
 * a new request. castOccupancyOf and isTvEpisodeOrUnknown describe what the TV occupies.
 * runCastEntryRecoveryGate holds an entry back while the device reconnects, and
 * castEntryBlockedHintOrNull names why casting is not possible.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.cast.CastPlaybackQueue
import com.yy.myuko.shared.domain.cast.CastRemotePlayback
import com.yy.myuko.shared.domain.cast.CastSessionSnapshot
import com.yy.myuko.shared.domain.cast.CastSessionState
import org.openani.mediamp.PlaybackState as PlayerPlaybackState

/** 投屏入口的去向：回到已连接的遥控器，或按本页的选集发起投屏。 */
internal enum class CastEntryRoute { ReturnToRemote, NewRequest }

/** 本页要投的视频与选集；还没有选集时为 null。 */
internal fun currentCastIdentityOrNull(snapshot: EpisodeState.Active): EpisodeCastIdentity? =
    snapshot.selection?.let { EpisodeCastIdentity(snapshot.videoId, it) }

/** 电视上正在投的视频：已上报的播放优先，否则取播放列表的视频。 */
internal fun castingVideoIdOf(queue: CastPlaybackQueue?, playback: CastRemotePlayback?): String? =
    playback?.videoId ?: queue?.videoId

/** 已连着设备且电视投的正是本视频时，入口回到遥控器。 */
internal fun castEntryReturnsToRemote(isConnected: Boolean, castingVideoId: String?, videoId: String): Boolean =
    isConnected && castingVideoId == videoId

/** 手机本地正在播（含缓冲中的卡顿）时算作本地占用。 */
internal fun isPhoneLocallyPlayingForCast(state: PlayerPlaybackState): Boolean =
    state == PlayerPlaybackState.PLAYING || state == PlayerPlaybackState.PAUSED_BUFFERING

/** 已连接的设备正在投 [videoId] 时的占用记录；电视还没报播放时集名、集号为 null。 */
internal fun castOccupancyOf(snapshot: CastSessionSnapshot, videoId: String): CastOccupancy? {
    // Any session state other than Connected gives no occupancy.
    val connected = snapshot.state as? CastSessionState.Connected ?: return null
    val playback = connected.playback
    // Reported playback wins over the queue, so a queue for video A with playback of video B
    // counts only as occupying B.
    if (castingVideoIdOf(snapshot.queue, playback) != videoId) return null
    // Episode name and number stay null until the TV reports playback; isTvEpisodeOrUnknown treats
    // a null number as a match.
    return CastOccupancy(connected.deviceName, playback?.episodeName, playback?.episodeNum)
}

/** 电视上的集就是本地这一集，或电视的集还不知道。 */
internal fun isTvEpisodeOrUnknown(occupancy: CastOccupancy?, episodeName: String, episodeNum: Int): Boolean =
    occupancy?.episodeNum == null || (occupancy.episodeName == episodeName && occupancy.episodeNum == episodeNum)

/**
 * 电视正投本视频时回遥控器；只有手机本地正播着电视上以外的另一集时，才按本地这一集重新发起投屏。
 */
internal fun castEntryRouteOf(connectedReturnTarget: Boolean, localOccupied: Boolean, localOwnsCastTv: Boolean): CastEntryRoute =
    if (connectedReturnTarget && (!localOccupied || localOwnsCastTv)) CastEntryRoute.ReturnToRemote else CastEntryRoute.NewRequest

/**
 * 投屏入口的恢复门：设备正在重连时提示稍候、不放行；否则执行 [proceed] 后放行。
 */
internal suspend fun runCastEntryRecoveryGate(
    state: CastSessionState,
    proceed: suspend () -> Unit,
    showMessage: (String) -> Unit,
): Boolean {
    // While the device reconnects, the entry is refused with a wait message, and proceed never
    // runs.
    if (state is CastSessionState.Reconnecting) {
        showMessage("正在重新连接「${state.deviceName}」，请稍候")
        return false
    }
    proceed()
    return true
}

/** 无法投屏时的具体原因；没有具体原因时为 null。 */
internal fun castEntryBlockedHintOrNull(snapshot: EpisodeState.Active): String? = when {
    // Checked in this order, so a removed video reports removal even when it is also preparing or
    // in error.
    snapshot.isDetailRemoved -> "该视频已下架，暂不支持投屏"
    snapshot.isContentPreparing -> "内容准备中，暂不支持投屏"
    snapshot.isError -> "视频加载失败，暂不支持投屏"
    else -> null
}
