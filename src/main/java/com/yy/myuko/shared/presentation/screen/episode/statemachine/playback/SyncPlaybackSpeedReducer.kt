/*
 * Stores a speed reported by SyncPlaybackSpeed in Playing without calling onApplyPlayerSettings,
 * unlike the set-speed reducer.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * 将倍速同步到 Playing；值未变化时不改状态。
 */
internal class SyncPlaybackSpeedReducer {

    suspend operator fun invoke(state: ChangeableState<PlaybackState.Playing>, act: PlaybackAction.SyncPlaybackSpeed): ChangedState<PlaybackState> {
        // Equal speeds return noChange, so repeated reports of the same value leave the state
        // untouched.
        if (state.snapshot.playbackSpeed == act.speed) return state.noChange()
        return state.mutate { copy(playbackSpeed = act.speed) }
    }
}
