package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

internal class SetPlaybackSpeedHandler(
    private val machine: PlaybackStateMachine
) {


    /**
     * Every call pushes settings to the player and writes state, even when the speed equals the
     * stored one.
     */
    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Preparing>,
        action: PlaybackAction.SetPlaybackSpeed
    ): ChangedState<PlaybackState> {
        // The new speed goes to the player with the stored aspect ratio before the state is
        // updated.
        machine.onApplyPlayerSettings(action.speed, state.snapshot.aspectRatioMode)
        return state.mutate { applySpeed(action, this) }
    }

    private fun applySpeed(
        action: PlaybackAction.SetPlaybackSpeed,
        preparing: PlaybackState.Preparing
    ): PlaybackState.Preparing {
        return preparing.copy(playbackSpeed = action.speed)
    }
}
