package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.decoderReclaimRetryDelayMs
import kotlin.time.TimeSource

/** Sends a player failure on to the playback machine, which decides on retry, line switch or the error page. */
internal fun EpisodeViewModel.dispatchPlaybackError(action: EpisodeAction.ReportPlaybackError) {
    EpisodeViewModel.playbackLogger.w {
        "event=playback_error_reported tag=${_activePlayerSession.value.episodeTag} kind=${action.kind} http=${action.httpStatusCode} message=${action.message}"
    }
    dispatchAction(action)
}

private val decoderReclaimClock = TimeSource.Monotonic.markNow()

/** The wait before the next retry of a decoder resource failure of [episodeTag]; null once its retries are spent. */
internal fun decoderReclaimDelayMs(viewModel: EpisodeViewModel, episodeTag: String): Long? =
    decoderReclaimRetryDelayMs(viewModel.decoderReclaimBudget.nextAttempt(episodeTag, decoderReclaimClock.elapsedNow().inWholeMilliseconds))

/** Marks the first frame of [playing] to the playback machine; true once sent. */
internal fun EpisodeViewModel.playbackFirstFrameAction(playing: PlaybackState.Playing): Boolean {
    dispatchAction(EpisodeAction.ReportFirstFrameRendered(playing.selectedQuality.quality.code))
    return true
}
