package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.SeekConfirmationResult
import com.yy.myuko.shared.presentation.screen.episode.statemachine.skip.SkipPlaybackProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest

/**
 * The 片头/尾 machine's progress: the active player's position and duration while it plays the
 * episode the page plays and that episode's history has been looked up, with the position its
 * continue-watching seek heads to.
 */
internal fun EpisodeViewModel.skipPlaybackProgress(): Flow<SkipPlaybackProgress> =
    _activePlayerSession.flatMapLatest { session ->
        combine(session.player.currentPositionMillis, session.player.mediaProperties, state) { positionMs, properties, current ->
            val playing = (current as? EpisodeState.Active)?.playback as? PlaybackState.Playing
            val resume = playing?.continueWatchingResolution as? ContinueWatchingResolution.ReadyToSeek
            SkipPlaybackProgress(
                episodeTag = session.episodeTag,
                positionMillis = positionMs,
                durationMillis = properties?.durationMillis ?: 0L,
                playbackGeneration = session.playbackGeneration,
                watchSession = session.watchSession,
                resumeTargetMillis = resume?.request?.targetPositionMs ?: 0L,
            ).takeIf { playing != null && isBoundToPlayback(session, playing) && !historyNotResolvedYet(playing) }
        }.filterNotNull().distinctUntilChanged()
    }

/** The 片头/尾 machine's skip: seeks the playback of [episodeTag] and [playbackGeneration] to [positionMs]; true once the player lands there. */
internal suspend fun EpisodeViewModel.seekForSkip(episodeTag: String, playbackGeneration: Long, positionMs: Long): Boolean {
    val active = state.value as? EpisodeState.Active ?: return false
    val playing = active.playback as? PlaybackState.Playing ?: return false
    return seekToForPlaybackRequest(
        selection = playing.selection,
        playable = playing.currentPlayable,
        videoId = active.videoId,
        positionMillis = positionMs,
        isCurrentRequest = { current -> (current as? EpisodeState.Active)?.videoId == active.videoId && current.selection == playing.selection },
        accurateSeek = true,
        expectedEpisodeTag = episodeTag,
        expectedPlaybackGeneration = playbackGeneration,
        origin = PlaybackSeekOrigin.SkipIntroOutro,
    ) == SeekConfirmationResult.Confirmed
}
