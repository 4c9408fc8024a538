/*
 * Turns a stale-request error from a player into a playback error report, but only when a Playing
 * state is active, the reporting player is bound to that playback and the playable is remote. It
 * then classifies the error, captures the resume position on the main thread, logs the details and
 * dispatches the report with the failed quality label.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.State
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.PlayerErrorKind
import com.yy.myuko.feature.videoplayer.player.StaleRequestError
import com.yy.myuko.shared.domain.playback.error.PlaybackLoadFailureReason
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.isDecodeCapabilityFailure

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.openani.mediamp.MediampPlayer

internal suspend fun EpisodeViewModel.handleStaleRequestError(
    state: State<EpisodeState.Active>,
    pair: Pair<Any, StaleRequestError>,
) {
    val (player, staleRequestError) = pair
    val activeState = state.snapshot
    val playing = activeState.playback as? PlaybackState.Playing ?: return
    if (!isPlayerBoundToPlayback(player as MediampPlayer, playing)) return
    // Local and downloaded playables are not reported through this path.
    if (playing.currentPlayable !is Playable.Remote) return

    // The error message, together with whether a first frame was rendered, decides this, and a
    // true result forces the reported kind to Decode instead of the error's own kind.
    val decodeFailure = isDecodeCapabilityFailure(
        staleRequestError.message,
        staleRequestError.firstFrameRendered,
    )
    val positionMs = withContext(Dispatchers.Main.immediate) { resumePositionMs(player) }
    EpisodeViewModel.playbackLogger.w {
        "event=stale_request_error videoId=${state.snapshot.videoId} episodeNum=${playing.selection.episodeNum} " +
            "quality=${staleRequestError.qualityLabel} kind=${staleRequestError.kind} " +
            "decodeCapabilityExceeded=$decodeFailure"
    }
    dispatchPlaybackError(
        EpisodeAction.ReportPlaybackError(
            message = PlaybackLoadFailureReason.PlaybackFailed.reason,
            resumePositionMs = positionMs,
            kind = if (decodeFailure) PlayerErrorKind.Decode else staleRequestError.kind,
            decodeCapabilityExceeded = decodeFailure,
            failedQualityLabel = staleRequestError.qualityLabel,
        ),
    )
}
