package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * [PlaybackAction.SelectAutoQuality] while playing: the quality menu's "auto" puts the session in
 * automatic quality and keeps "auto" as the preference; the page's automatic quality then steps the
 * quality. Without the automatic quality switched on nothing changes.
 */
internal class SelectAutoQualityHandler(
    private val machine: PlaybackStateMachine,
) {
    suspend operator fun invoke(state: ChangeableState<PlaybackState.Playing>): ChangedState<PlaybackState> {
        if (!state.snapshot.autoQualityEnabled || state.snapshot.autoQuality) return state.noChange()
        machine.autoQualityMode.value = true
        machine.switchQualityUseCase.saveAutoPreference(machine.videoId)
        PlaybackStateMachine.Logger.i { "event=auto_quality_selected episode=${decodeRetryKey(state.snapshot.selection)}" }
        return state.mutate { copy(autoQuality = true, autoQualityDecided = true) }
    }
}
