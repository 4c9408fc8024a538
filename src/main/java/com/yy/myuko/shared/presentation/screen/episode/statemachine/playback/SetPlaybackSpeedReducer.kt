/*
 * Handles SetPlaybackSpeed on Playing by pushing the new speed to the player settings and then
 * storing it in state.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * 设置播放速度：先通过 onApplyPlayerSettings 下发倍速与当前画面比例，再更新 Playing 的倍速。
 */
internal class SetPlaybackSpeedReducer(private val machine: PlaybackStateMachine) {

    suspend operator fun invoke(state: ChangeableState<PlaybackState.Playing>, act: PlaybackAction.SetPlaybackSpeed): ChangedState<PlaybackState> {
        // The aspect ratio comes from the snapshot, so only the speed differs from what is already
        // applied.
        machine.onApplyPlayerSettings(act.speed, state.snapshot.aspectRatioMode)
        return state.mutate { copy(playbackSpeed = act.speed) }
    }
}
