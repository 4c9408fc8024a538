/*
 * Resets any Error state to Idle, keeping only the current selection.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

internal class ErrorResetHandler :
    suspend (ChangeableState<PlaybackState.Error>, PlaybackAction.Reset) -> ChangedState<out PlaybackState> {
    override suspend fun invoke(
        state: ChangeableState<PlaybackState.Error>,
        action: PlaybackAction.Reset
    ): ChangedState<out PlaybackState> {
        // Message, retry context and the other Error fields are dropped; selection is read from
        // the current Error state.
        return state.override {
            PlaybackState.Idle(selection = selection)
        }
    }
}
