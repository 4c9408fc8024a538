package com.yy.myuko.shared.presentation.screen.episode

import kotlinx.coroutines.flow.FlowCollector
import org.openani.mediamp.MediampPlayer

/**
 * One progress report of [player] to [collector]: the position and duration of the episode it
 * plays, while it is the player bound to the playing state and both are known. A report sent here
 * is not forced, so it is not flushed to the cloud at once. [lastSeekUpdateTime] is the reporter's
 * last seek update; the reporter has none to give (null).
 */
internal suspend fun EpisodeViewModel.collectPlaybackProgress(
    @Suppress("UNUSED_PARAMETER") lastSeekUpdateTime: Any?,
    player: MediampPlayer,
    collector: FlowCollector<EpisodeAction.ReportPlaybackProgress>,
) {
    val active = state.value as? EpisodeState.Active ?: return
    val playing = active.playback as? PlaybackState.Playing ?: return
    if (!isPlayerBoundToPlayback(player, playing)) return
    val positionMs = player.getCurrentPositionMillis()
    val durationMs = player.mediaProperties.value?.durationMillis ?: 0L
    if (positionMs <= 0L || durationMs <= 0L) return
    collector.emit(
        EpisodeAction.ReportPlaybackProgress(
            episodeKey = playing.selection.toEpisodeKey(active.videoId),
            positionMs = positionMs,
            durationMs = durationMs,
        ),
    )
}
