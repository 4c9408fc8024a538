/*
 * Suspends until the current Playing playback reports its first rendered frame, then resets the
 * error layer's line-switch round. The diagnostic flow gets a one-value flow of the Playing
 * snapshot and the model's active player session. From the session's player it reads the player
 * state, the media duration and the first-frame feature.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.feature.videoplayer.data.PlaybackFirstFrame
import com.yy.myuko.shared.presentation.screen.episode.diagnostic.observePlaybackDiagnosticFirstFrame
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * 等当前线路出首帧后，清空报错层换线路这一轮试过的线路。
 */
internal suspend fun playbackFirstFrameReducer(
    model: EpisodeViewModel,
    state: ChangeableState<EpisodeState.Active>,
): ChangedState<EpisodeState> {
    val playbackSnapshot = state.snapshot.playback
    // Any playback state other than Playing returns at once without waiting.
    val playingPlayback = playbackSnapshot as? PlaybackState.Playing ?: return state.noChange()
    observePlaybackDiagnosticFirstFrame(
        playbackState = flowOf(playingPlayback),
        activePlayerSession = model._activePlayerSession,
        isBoundToPlayback = { playing, session -> model.isBoundToPlayback(session, playing) },
        playerStateProvider = { session -> session.player.playbackState },
        mediaPropertiesProvider = { session -> session.player.mediaProperties.map { properties -> properties?.durationMillis } },
        firstFrameProvider = { session -> session.player.features[PlaybackFirstFrame]?.rendered },
    ).first { event -> model.playbackFirstFrameAction(playingPlayback) }
    model.logger.i { "线路出首帧,清空报错层换线路这一轮试过的线路" }
    // Only errorLineRound is replaced; every other field is kept.
    return state.mutate {
        copy(
            errorLineRound = ErrorLineRound.Empty,
        )
    }
}
