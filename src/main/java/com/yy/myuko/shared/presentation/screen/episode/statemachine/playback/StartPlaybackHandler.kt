package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * Handler for [PlaybackAction.StartPlayback] in `Idle`.
 *
 * Moves to the access-pending state that
 * [PlaybackStateMachine.idleStartAccessPending] builds from the current `Idle`.
 */
internal class StartPlaybackHandler(
    private val machine: PlaybackStateMachine
) {
    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Idle>,
        action: PlaybackAction.StartPlayback
    ): ChangedState<out PlaybackState> {
        val gatedIdle = state.snapshot
        // The action's fields are unused; the next state is built only from the current Idle.
        return state.override { machine.idleStartAccessPending(gatedIdle) }
    }
}
