/*
 * Turns a trial-replay action received while AwaitingLogin into a fresh access attempt, built from
 * the waiting state's snapshot. The check on the pending retry chooses between this restart and
 * leaving the state as it is.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackLoginRetry
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ResolveCause

/**
 * Handler for [PlaybackAction.ReplayTrial].
 *
 * Only acts when the pending login retry is the trial playback; any other
 * retry leaves the state unchanged.
 */
internal class ReplayTrialHandler {
    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.AwaitingLogin>,
        action: PlaybackAction.ReplayTrial
    ): ChangedState<out PlaybackState> {
        val awaitingLogin = state.snapshot
        return when (awaitingLogin.retry) {
            // The trial restarts at position 0 with forceResolve true and cause Retry, instead of
            // the waiting state's own startWith, forceResolve and cause. The selection, quality,
            // speed, aspect ratio, skipLocal and allowServerPlaylist pass straight through.
            PlaybackLoginRetry.TrialPlayback -> state.override {
                PlaybackState.AccessPending(
                    selection = awaitingLogin.selection,
                    targetQuality = awaitingLogin.targetQuality,
                    startWith = 0L,
                    playbackSpeed = awaitingLogin.playbackSpeed,
                    aspectRatioMode = awaitingLogin.aspectRatioMode,
                    forceResolve = true,
                    skipLocal = awaitingLogin.skipLocal,
                    allowServerPlaylist = awaitingLogin.allowServerPlaylist,
                    cause = ResolveCause.Retry
                )
            }
            else -> state.noChange()
        }
    }
}
