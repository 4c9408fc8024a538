/*
 * Handles a progress report for the current video. It first drops reports for other videos, then
 * records or clears the last trial episode. It also drops reports that land at a trial's end or
 * arrive before the continue-watching resolution allows them. Accepted reports are saved as play
 * history, and a save error is shown as a toast. The shared lastTrialEpisodeKey is written before
 * the trial check reads it, and coordinatedSeekEffectsRunning tells the resolution guard about
 * pending seeks. ReportProgressHandler separately clears the paused and finished flags of a
 * Playing state when a non-force report arrives.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import arrow.core.Either
import com.freeletics.flowredux2.State
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playhistory.model.SavePlayHistoryInput
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.progressReportBlockedByResolution
import com.yy.myuko.shared.presentation.screen.episode.reportEpisodeIsTrial
import com.yy.myuko.shared.presentation.screen.episode.trialEndProgressReport
import com.yy.myuko.shared.presentation.toast.ToastMessage
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

// `reportEpisodeIsTrial` / `progressReportBlockedByResolution` / `trialEndProgressReport`
// 决策收口在 PlaybackProgressReporting.kt 的纯函数中。
internal suspend fun PlaybackStateMachine.handleReportProgress(
    state: State<PlaybackState>,
    progress: PlaybackAction.ReportProgress,
) {
    // 按 videoId 把门，丢弃其他视频的残留进度。
    if (progress.episodeKey.videoId != videoId) return
    // 当前为 Playing 且为同一集时，记录或清除试看集。
    val current = state.snapshot as? PlaybackState.Playing
    // Only a report for the episode currently selected updates the trial marker; reports for other
    // episodes leave it untouched.
    if (current != null &&
        progress.episodeKey == current.selection.toEpisodeKey(videoId)
    ) {
        if (current.isTrial) {
            lastTrialEpisodeKey.value = progress.episodeKey
        } else {
            // compareAndSet clears the marker only if it still points at this episode, so a trial
            // marker set for a different episode survives.
            lastTrialEpisodeKey.compareAndSet(progress.episodeKey, null)
        }
    }
    // This runs after the marker update above, so a report for the playing trial episode already
    // sees its own key as the last trial episode.
    val canReportAsTrial = reportEpisodeIsTrial(
        state = state.snapshot,
        reportEpisodeKey = progress.episodeKey,
        videoId = videoId,
        lastTrialEpisodeKey = lastTrialEpisodeKey.value,
    )
    // 试看结束时的进度上报直接丢弃。
    if (trialEndProgressReport(
            canReportAsTrial = canReportAsTrial,
            force = progress.force,
            positionMs = progress.positionMs,
            durationMs = progress.durationMs,
        )
    ) {
        PlaybackStateMachine.Logger.w {
            "event=progress_report_dropped reason=trial_end state=${state.snapshot::class.simpleName} " +
                "pos=${progress.positionMs} dur=${progress.durationMs}"
        }
        return
    }
    val playingForGuard = current
    // 续播决议未完成时拦截同一集的进度上报。
    val blockReason = if (playingForGuard != null &&
        progress.episodeKey == playingForGuard.selection.toEpisodeKey(videoId)
    ) {
        // hasPendingSeek is true whenever the counter of running coordinated seek effects is above
        // zero.
        progressReportBlockedByResolution(
            resolution = playingForGuard.continueWatchingResolution,
            force = progress.force,
            positionMs = progress.positionMs,
            durationMs = progress.durationMs,
            hasPendingSeek = coordinatedSeekEffectsRunning.value > 0,
            unconfirmedSeekTargetMs = getUnconfirmedSeekTargetMs(playingForGuard.continueWatchingResolution),
        )
    } else {
        // Reports for another episode, or made while the state is not Playing, are never blocked
        // by the resolution guard.
        false
    }
    if (blockReason) {
        PlaybackStateMachine.Logger.w {
            "event=progress_report_dropped reason=resolution_incomplete res=${playingForGuard?.continueWatchingResolution?.let { it::class.simpleName }} " +
                "force=${progress.force} pos=${progress.positionMs} dur=${progress.durationMs}"
        }
        return
    }
    // 只对 force 上报记 Info。
    if (progress.force) {
        PlaybackStateMachine.Logger.i {
            "event=progress_report_accepted pos=${progress.positionMs} dur=${progress.durationMs}"
        }
    }
    // After the gate at the top, progress.episodeKey.videoId equals the machine's videoId; the
    // timestamp is taken when the input is built.
    val input = SavePlayHistoryInput(
        videoId = progress.episodeKey.videoId,
        videoTitle = videoTitle,
        coverUrl = coverUrl,
        playerCode = progress.episodeKey.playerCode,
        episodeNum = progress.episodeKey.episodeNum,
        episodeName = progress.episodeKey.episodeName,
        positionMs = progress.positionMs,
        durationMs = progress.durationMs,
        lastPlayTime = currentTimeMillis(),
        cloudFlush = progress.cloudFlush,
    )
    // force 上报放在 NonCancellable 中执行，协程取消时也能完成落库。
    val result = if (progress.force) withContext(NonCancellable) { savePlayHistory(input) } else savePlayHistory(input)
    if (result.isLeft()) {
        // leftOrNull is non-null here because isLeft was checked just above.
        val error: PlaybackError = result.leftOrNull()!!
        toaster.show(ToastMessage.map(error.message, site = "PlaybackStateMachine"))
    }
}

/**
 * Applied to a Playing state, a non-force progress report clears keepPausedOnEnter and
 * finishedWithoutNextEpisode if either is set; force reports, and states with both flags false,
 * produce no change.
 */
internal class ReportProgressHandler(
) {


    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Playing>,
        action: PlaybackAction.ReportProgress
    ): ChangedState<PlaybackState> {
        if (!action.force && (state.snapshot.keepPausedOnEnter || state.snapshot.finishedWithoutNextEpisode)) {
            return state.mutate { resetFinishedState(this) }
        }
        return state.noChange()
    }

    private fun resetFinishedState(playing: PlaybackState.Playing): PlaybackState.Playing {
        return playing.copy(
            keepPausedOnEnter = false,
            finishedWithoutNextEpisode = false
        )
    }
}
