/*
 * Copies the action's playback speed into the Preparing state. It only updates state and does not
 * call the player.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

internal class SyncPlaybackSpeedHandler(
) {


    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Preparing>,
        action: PlaybackAction.SyncPlaybackSpeed
    ): ChangedState<PlaybackState> {
        // An equal speed, such as 1.0 against 1.0, yields noChange, so no new state is emitted.
        if (state.snapshot.playbackSpeed == action.speed) {
            return state.noChange()
        }
        return state.mutate { applySpeed(action, this) }
    }

    private fun applySpeed(
        action: PlaybackAction.SyncPlaybackSpeed,
        preparing: PlaybackState.Preparing
    ): PlaybackState.Preparing {
        return preparing.copy(playbackSpeed = action.speed)
    }
}
