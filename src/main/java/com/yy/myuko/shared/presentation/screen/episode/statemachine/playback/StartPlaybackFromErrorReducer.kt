/*
 * Handles a user-started playback from an Error state by replacing it with what errorRetryState
 * builds from the current error, passing false. Unlike the automatic retry path, no resolve budget
 * check is made, so this retry is never blocked here.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

internal class StartPlaybackFromErrorReducer(
    private val machine: PlaybackStateMachine,
) {
    operator fun invoke(
        state: ChangeableState<PlaybackState.Error>,
        action: PlaybackAction.StartPlayback,
    ): ChangedState<PlaybackState> {
        val nextState = machine.errorRetryState(
            state.snapshot,
            false,
        )
        return state.override { nextState }
    }
}
