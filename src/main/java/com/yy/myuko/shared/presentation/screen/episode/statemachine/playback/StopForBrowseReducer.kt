/*
 * Leaves AccessPending when playback is stopped for browsing. It logs the episode and resolve
 * attempt, finishes any pending login retry, and replaces the state with an Error built from
 * stopForBrowseError(). Unlike the timeout path, no auto-reopen is attached to this error.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

internal class StopForBrowseReducer(
    private val machine: PlaybackStateMachine,
) {
    operator fun invoke(
        state: ChangeableState<PlaybackState.AccessPending>,
        action: PlaybackAction.StopForBrowse,
    ): ChangedState<PlaybackState> {
        val pending = state.snapshot
        PlaybackStateMachine.Logger.i {
            "AccessPending.StopForBrowse episode=${pending.selection.episodeName} attempt=${pending.resolveAttempt}"
        }
        // The same login-retry hand-back happens on every AccessPending exit shown here: timeout,
        // failed fallback and stop for browse.
        pending.loginRetryRequest?.let(machine.onLoginRetryFinished::invoke)
        return state.override { toStopForBrowseError(pending) }
    }

    private fun PlaybackState.AccessPending.toStopForBrowseError(
        pending: PlaybackState.AccessPending,
    ): PlaybackState.Error {
        return toErrorState(
            stopForBrowseError(),
            pending,
        )
    }
}
