/*
 * Handles an aspect-ratio change while the state is AdPending. It first pushes the new mode to the
 * player through the machine, then mutates only aspectRatioMode, so the state stays AdPending with
 * its other fields untouched.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState.AdPending
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.PlaybackAction.SetAspectRatioMode

/** AdPending 终态画面比例：应用播放器设置，只改比例字段。 */
internal class AdPendingAspectRatioModeHandler(private val machine: PlaybackStateMachine) {
    suspend operator fun invoke(
        state: ChangeableState<AdPending>,
        mode: SetAspectRatioMode,
    ): ChangedState<PlaybackState> {
        // Speed is read from the unchanged snapshot, so the player gets both settings together.
        machine.onApplyPlayerSettings(state.snapshot.playbackSpeed, mode.mode)
        return state.mutate {
            copy(
                aspectRatioMode = mode.mode,
            )
        }
    }
}
