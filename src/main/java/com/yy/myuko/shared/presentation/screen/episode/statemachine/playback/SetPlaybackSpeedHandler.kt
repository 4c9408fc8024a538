package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * Handler: `SetPlaybackSpeedHandler` — the `AccessPending`
 * `onEach<PlaybackAction.SetPlaybackSpeed>` branch.
 *
 * Applies the new speed to the player through
 * [PlaybackStateMachine.onApplyPlayerSettings] (keeping the current aspect
 * ratio) and stores it on `AccessPending`.
 */
internal class SetPlaybackSpeedHandler(
    private val machine: PlaybackStateMachine
) {
    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.AccessPending>,
        action: PlaybackAction.SetPlaybackSpeed
    ): ChangedState<out PlaybackState> {
        // The player gets the new speed before the state does. The aspect ratio sent is the stored
        // one, so only the speed changes.
        machine.onApplyPlayerSettings(
            action.speed, state.snapshot.aspectRatioMode
        )
        // mutate keeps the state AccessPending with all other fields as they were.
        return state.mutate {
            copy(playbackSpeed = action.speed)
        }
    }
}
