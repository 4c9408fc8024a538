/*
 * Reacts to a downloaded part being deleted during playback: when the current playable is that
 * part, the active player still belongs to this playback and the selection can play online, it
 * reads the resume position, logs the event, dispatches a fallback to remote playback at that
 * position and shows a tip.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State
import com.yy.myuko.feature.videoplayer.player.Playable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EpisodeViewModel.handleLocalCacheDeleted(
    state: State<EpisodeState.Active>,
    deletedPartId: Long,
) {
    val activeState = state.snapshot
    val playing = activeState.playback as? PlaybackState.Playing ?: return
    val localPartId = getLocalPartIdOrNull(playing.currentPlayable) ?: return
    // Deleting any other part leaves the current playback untouched.
    if (localPartId != deletedPartId) return
    val player = _activePlayerSession.value.player
    if (!isPlayerBoundToPlayback(player, playing)) return
    if (!canSwitchLocalPlaybackOnline(activeState, playing.selection)) return

    // The player position is read on the main dispatcher, and immediate skips the redispatch when
    // already there.
    val positionMs = withContext(Dispatchers.Main.immediate) { resumePositionMs(player) }
    EpisodeViewModel.playbackLogger.w {
        "event=local_cache_deleted_while_playing videoId=${activeState.videoId} " +
            "episodeNum=${playing.selection.episodeNum} partId=${deletedPartId}"
    }
    dispatchAction(
        EpisodeAction.InternalFallbackToRemote(
            playing.selection,
            positionMs,
        ),
    )
    playerTips.show(
        "已删除缓存，改为在线播放",
    )
}

/** The downloaded part [playable] plays from; null for anything not played from a download. */
internal fun getLocalPartIdOrNull(playable: Playable): Long? = when (playable) {
    is Playable.Local -> playable.partId
    is Playable.LocalHls -> playable.partId
    else -> null
}
