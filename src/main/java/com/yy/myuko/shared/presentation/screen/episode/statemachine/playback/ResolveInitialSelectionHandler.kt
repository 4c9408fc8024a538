package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.playback.error.isOffline
import com.yy.myuko.shared.domain.playback.error.toFriendlyMessage
import com.yy.myuko.shared.domain.playback.usecase.ResolveInitialSelectionUseCase
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

/**
 * Handler: resolve the initial selection on `Idle`.
 *
 * Runs [ResolveInitialSelectionUseCase] and lands the result in `Idle.selection`
 * (clearing `provisionalSelection` along the way). On failure the `Idle` slot
 * migrates to a `PlaybackState.Error.Source` carrying the seed selection.
 */
internal class ResolveInitialSelectionHandler(
    private val machine: PlaybackStateMachine
) {
    suspend operator fun invoke(
        state: ChangeableState<PlaybackState.Idle>
    ): ChangedState<out PlaybackState> {
        // The snapshot is read before the suspending use case runs, and the success branch
        // rebuilds Idle from this copy, not from the state as it is when the use case returns.
        val resolveSnapshot = state.snapshot
        // A provisional selection is not used as the seed; the initial values are.
        val resolved = resolveSnapshot.selection.takeIf {
            !resolveSnapshot.provisionalSelection
        }
        // Each seed field falls back to the machine's initial value on its own, when there is no
        // non-provisional selection or that field of it is null.
        val result = machine.resolveInitialSelectionUseCase(
            videoId = machine.videoId, catalog = machine.domainCatalog,
            initialPlayerCode = resolved?.playerCode
                ?: machine.initialPlayerCode,
            initialEpisodeName = resolved?.episodeName
                ?: machine.initialEpisodeName,
            initialEpisodeNum = resolved?.episodeNum
                ?: machine.initialEpisodeNum,
        ).fold(
            ifLeft = { error ->
                // Carry the seed selection (null when there was none or it
                // was provisional).
                val anchor = resolved
                state.override {
                    PlaybackState.Error.Source(
                        selection = anchor, message = error.toFriendlyMessage(),
                        offline = error.isOffline
                    )
                }
            }, ifRight = { resolveResult ->
                val selection = EpisodeSelection(
                    playerCode = resolveResult.playerCode,
                    episodeName = resolveResult.episodeName,
                    episodeNum = resolveResult.episodeNum
                )
                val correctedFirstFrame =
                    resolveSnapshot.provisionalSelection &&
                        resolveSnapshot.selection != selection
                // Per-episode qualities prefetch; skipped when no prefetch
                // port is wired.
                val provider = machine.port
                if (provider != null) {
                    // The prefetch is started before the state is overridden. Its block gets the
                    // resolved selection and the pre-resolve snapshot.
                    provider.prefetch(
                        machine.videoId, selection
                    ) {
                        prefetchSelection(machine, selection, resolveSnapshot)
                    }
                }
                if (correctedFirstFrame) {
                    // Logged only when the seeded selection was provisional and differs from the
                    // resolved one, e.g. seeded episode 3 resolved as episode 4.
                    PlaybackStateMachine.Logger.i {
                        "event=first_frame_selection_corrected videoId=${machine.videoId} seeded=${resolveSnapshot.selection?.episodeNum} resolved=${selection.episodeNum}"
                    }
                }
                state.override {
                    // The flag is always cleared here, so a later resolve seeds from this
                    // selection.
                    resolveSnapshot.copy(
                        selection = selection, provisionalSelection = false
                    )
                }
            })
        return result
    }
}
