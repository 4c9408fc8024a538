/*
 * Handles an aspect-ratio change while the state is the AdRequired error. The machine applies the
 * new mode to the player, then mutate copies the state with only aspectRatioMode replaced, so it
 * stays in AdRequired.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState.Error.AdRequired
import com.yy.myuko.shared.presentation.screen.episode.statemachine.playback.PlaybackAction.SetAspectRatioMode

/** [AdRequired] 终态画面比例：应用播放器设置，只改比例字段。 */
internal class AdRequiredAspectRatioModeHandler(private val machine: PlaybackStateMachine) {
    suspend operator fun invoke(
        state: ChangeableState<AdRequired>,
        mode: SetAspectRatioMode,
    ): ChangedState<PlaybackState> {
        val terminalState = state.snapshot
        // Speed comes from the snapshot read before mutate, so the player receives the existing
        // speed with the new mode.
        machine.onApplyPlayerSettings(terminalState.playbackSpeed, mode.mode)
        return state.mutate {
            copy(
                aspectRatioMode = mode.mode,
            )
        }
    }
}
