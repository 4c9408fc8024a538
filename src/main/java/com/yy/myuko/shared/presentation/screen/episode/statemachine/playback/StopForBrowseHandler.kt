/*
 * Handles a stop-for-browse action while preparing. It logs the episode, finishes any pending
 * login retry, and replaces the state with the error state built from stopForBrowseError().
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

internal class StopForBrowseHandler(
    private val machine: PlaybackStateMachine
) {


    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Preparing>,
        action: PlaybackAction.StopForBrowse
    ): ChangedState<PlaybackState> {
        val preparing = state.snapshot
        PlaybackStateMachine.Logger.i { "Preparing.StopForBrowse episode=${preparing.selection.episodeName}" }
        // This call is skipped when the preparing state holds no login retry request.
        preparing.loginRetryRequest?.let { machine.onLoginRetryFinished(it) }
        return state.override { toErrorState(stopForBrowseError(), preparing) }
    }
}
