/*
 * Handles a speed change in AccessPending and in Preparing through two overloads. Each first
 * pushes the new speed to the player through the machine, then records it with mutate. The state
 * keeps its type, and later transitions carry the new speed.
 */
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
        // The aspect ratio is read from the current snapshot, so only the speed changes on the
        // player.
        machine.onApplyPlayerSettings(
            action.speed, state.snapshot.aspectRatioMode
        )
        return state.mutate {
            copy(playbackSpeed = action.speed)
        }
    }

    /**
     * JvmName gives this overload its own JVM name. The two overloads differ only in generic type
     * arguments, so without it both would erase to the same signature.
     */
    @JvmName("invokePreparing")
    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Preparing>,
        action: PlaybackAction.SetPlaybackSpeed
    ): ChangedState<PlaybackState> {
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
