/*
 * Applies a new aspect ratio while playback is still in AccessPending. The machine first applies
 * player settings using the current speed and the requested mode. The state is then mutated into a
 * copy whose only change is aspectRatioMode, so the state stays AccessPending and every other
 * field is kept.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

internal class SetAspectRatioModeReducer(
    private val machine: PlaybackStateMachine,
) {
    operator fun invoke(
        state: ChangeableState<PlaybackState.AccessPending>,
        action: PlaybackAction.SetAspectRatioMode,
    ): ChangedState<PlaybackState> {
        val snapshot = state.snapshot
        machine.onApplyPlayerSettings(snapshot.playbackSpeed, action.mode)
        return state.mutate { applyAspectRatioMode(action, this) }
    }

    private fun PlaybackState.AccessPending.applyAspectRatioMode(
        action: PlaybackAction.SetAspectRatioMode,
        accessPending: PlaybackState.AccessPending,
    ): PlaybackState.AccessPending {
        return accessPending.copy(
            aspectRatioMode = action.mode,
        )
    }
}
