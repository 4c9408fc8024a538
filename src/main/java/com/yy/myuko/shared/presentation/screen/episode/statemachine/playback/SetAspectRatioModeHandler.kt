/*
 * Changes the aspect ratio mode while preparing. It first pushes the mode to the player settings
 * and then records it in the Preparing state by copying that state.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

internal class SetAspectRatioModeHandler(
    private val machine: PlaybackStateMachine
) {


    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Preparing>,
        action: PlaybackAction.SetAspectRatioMode
    ): ChangedState<PlaybackState> {
        // The snapshot's speed is sent along, so only the mode changes at the player.
        machine.onApplyPlayerSettings(state.snapshot.playbackSpeed, action.mode)
        return state.mutate { applyMode(action, this) }
    }

    private fun applyMode(
        action: PlaybackAction.SetAspectRatioMode,
        preparing: PlaybackState.Preparing
    ): PlaybackState.Preparing {
        return preparing.copy(aspectRatioMode = action.mode)
    }
}
