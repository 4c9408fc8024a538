/*
 * Clears the finishedWithoutNextEpisode flag on the Playing state when a PlaybackLeftFinished
 * action arrives.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * 收到 PlaybackLeftFinished 时清除 finishedWithoutNextEpisode；标志未置位时不改状态。
 */
internal class PlaybackLeftFinishedReducer {

    suspend operator fun invoke(state: ChangeableState<PlaybackState.Playing>, action: PlaybackAction.PlaybackLeftFinished): ChangedState<PlaybackState> {
        // When the flag is already false, the reducer returns noChange instead of producing an
        // identical Playing copy.
        return if (state.snapshot.finishedWithoutNextEpisode)
            state.mutate { copy(finishedWithoutNextEpisode = false) }
        else state.noChange()
    }
}
