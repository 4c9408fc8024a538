/*
 * Feeds the current playing state into the first-frame diagnostic observer and passes each
 * emission to a PlaybackFirstFrameCollector tied to that same playback and snapshot. The observer
 * gets lambdas that read the active session's player for binding checks, playback input, mapped
 * media properties and the rendered first-frame flag.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State
import com.yy.myuko.feature.videoplayer.data.PlaybackFirstFrame
import com.yy.myuko.shared.presentation.screen.episode.diagnostic.observePlaybackDiagnosticFirstFrame
import kotlinx.coroutines.flow.flowOf

internal class ActiveBusinessSpecPlaybackDiagnosticCollector(
    private val viewModel: EpisodeViewModel,
) {
    suspend operator fun invoke(state: State<EpisodeState.Active>) {
        val snapshot = state.snapshot
        // Only a Playing snapshot is diagnosed; any other playback state returns before anything
        // is observed or collected.
        val playing = snapshot.playback as? PlaybackState.Playing ?: return
        observePlaybackDiagnosticFirstFrame(
            playbackFlow = flowOf(playing),
            activePlayerSessionFlow = viewModel._activePlayerSession,
            isBoundToPlayback = { playback, session -> viewModel.isBoundToPlayback(session, playback) },
            playbackInputFor = { session -> session.player.playbackState },
            mediaPropertiesFor = { session -> session.player.mediaProperties.mapMediaProperties() },
            firstFrameFor = { session ->
                session.player.features[PlaybackFirstFrame]?.rendered
            },
        ).collect(PlaybackFirstFrameCollector(viewModel = viewModel, playback = playing, snapshot = snapshot))
    }
}
