/*
 * Two extension helpers for the switch-ad pool. One builds an episode key from video id, player
 * code, episode number and name, with orientation from the screen mode. The other reads remaining
 * playback time.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.ad.AdOrientation
import com.yy.myuko.shared.domain.ad.SwitchAdPoolEpisodeKey
import org.openani.mediamp.MediampPlayer

/** 换集广告池的集键：仅在屏幕活跃且正在播放时返回，方向随屏幕模式。 */
fun EpisodeState.Active.switchAdPoolKey(): SwitchAdPoolEpisodeKey? {
    if (!isScreenActive) return null
    val playback = this.playback as? PlaybackState.Playing ?: return null
    val selection = playback.selection
    return SwitchAdPoolEpisodeKey(
        "${videoId}|${selection.playerCode}|${selection.episodeNum}|${selection.episodeName}",
        if (screenMode.isWide) AdOrientation.Landscape else AdOrientation.Portrait,
    )
}

/** 当前播放位置距播放器时长末尾的剩余毫秒；时长未知返回 null。 */
fun MediampPlayer.switchAdPoolRemainingMs(): Long? {
    val durationMs = mediaProperties.value?.durationMillis ?: 0L
    // A missing or zero duration counts as unknown. The result is clamped, so a position past the
    // end gives 0 rather than a negative value.
    if (durationMs <= 0L) return null
    val currentMs = currentPositionMillis.value
    return (durationMs - currentMs).coerceAtLeast(0L)
}
