package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

internal class ReportProgressHandler(
) {


    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Playing>,
        action: PlaybackAction.ReportProgress
    ): ChangedState<PlaybackState> {
        // Only a non-forced report clears both flags. A forced report, or one with both flags
        // already false, changes nothing.
        if (!action.force && (state.snapshot.keepPausedOnEnter || state.snapshot.finishedWithoutNextEpisode)) {
            return state.mutate { resetFinishedState(this) }
        }
        return state.noChange()
    }

    private fun resetFinishedState(playing: PlaybackState.Playing): PlaybackState.Playing {
        return playing.copy(
            keepPausedOnEnter = false,
            finishedWithoutNextEpisode = false
        )
    }
}
