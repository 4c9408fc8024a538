package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * Handler: select a different episode while in `Idle`, before the ad gate.
 *
 * Looks the target episode up in the catalogue via `switchEpisode`; selecting
 * the current episode or an unknown one leaves the state unchanged, otherwise
 * the current `Idle` gets the new selection.
 */
internal class SelectEpisodeBeforeGateHandler(
    private val machine: PlaybackStateMachine
) {
    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Idle>, action: PlaybackAction.SelectEpisodeBeforeGate
    ): ChangedState<out PlaybackState> {
        val idle = state.snapshot
        // Idle must already hold a selection here; a null selection throws.
        val currentSelection =
            idle.selection!!
        // Same name and number is a no-op, and no catalogue lookup runs.
        if (action.episodeName == currentSelection.episodeName &&
            action.episodeNumber == currentSelection.episodeNum
        ) {
            return state.noChange()
        }
        // The lookup stays on the current player; only the episode name and number can change.
        val target = machine.switchEpisode(
            domainCatalog = machine.domainCatalog,
            providerId = currentSelection.playerCode,
            episodeName = action.episodeName,
            currentEp = action.episodeNumber
        ).getOrNull() ?: run {
            PlaybackStateMachine.SwitchRaceLogger.d { "PlaybackSM: SelectEpisodeBeforeGate → ${action.episodeName} not found, ignored" }
            return state.noChange()
        }
        PlaybackStateMachine.SwitchRaceLogger.d { "PlaybackSM: SelectEpisodeBeforeGate → Idle(${target.episodeName}) waiting for ad gate" }
        return state.override {
            // copy keeps every other Idle field, including provisionalSelection.
            copy(
                selection = EpisodeSelection(
                    playerCode = currentSelection.playerCode,
                    episodeName = target.episodeName,
                    episodeNum = target.episodeNum
                )
            )
        }
    }
}
