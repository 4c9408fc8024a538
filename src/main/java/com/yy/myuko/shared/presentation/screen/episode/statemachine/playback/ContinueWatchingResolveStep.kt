/*
 * Looks up where the current episode should resume and records the result in the Playing state's
 * continue-watching phase. The lookup runs against a snapshot and suspends on the use case. Its
 * answer is then applied through mutate against the latest state, so an answer that arrives after
 * the state has moved on is dropped. The outcome is a ReadyToSeek request, or Completed when there
 * is nothing to seek to.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.feature.videoplayer.player.getStableKey
import com.yy.myuko.shared.presentation.screen.episode.ContinueWatchingResolution
import com.yy.myuko.shared.presentation.screen.episode.ContinueWatchingSeekRequest
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState

internal class ContinueWatchingResolveStep(
    private val machine: PlaybackStateMachine,
) {
    /**
     * Expects the snapshot to be in the Resolving phase, because mutate leaves any other phase
     * untouched.
     */
    suspend fun resolve(state: ChangeableState<PlaybackState.Playing>): ChangedState<PlaybackState.Playing> {
        val playing = state.snapshot
        val selection = playing.selection
        val requestedPlayable = playing.currentPlayable
        // A previous line selection exists only inside a Resolving phase that carries one. Its
        // presence picks the line-switch lookup, which receives both the new key and the previous
        // line's key.
        val previousLineSelection = (playing.continueWatchingResolution as? ContinueWatchingResolution.Resolving)
            ?.lookupSelection

        val resolved = if (previousLineSelection == null) {
            machine.resolveContinueWatchingUseCase.resolvePosition(
                selection.toEpisodeKey(machine.videoId),
            )
        } else {
            machine.resolveContinueWatchingUseCase.resolvePositionAfterLineSwitch(
                selection.toEpisodeKey(machine.videoId),
                previousLineSelection.toEpisodeKey(machine.videoId),
            )
        }
        // Because of the short-circuit, shouldSeekPastIntroFromStart is consulted only when no
        // position was resolved. It is evaluated outside the mutate lambda.
        val fallbackIntroSkip = resolved == null && machine.shouldSeekPastIntroFromStart(selection)

        return state.mutate { snapshot ->
            // Ignore the result if the episode, playable or resolution phase changed meanwhile.
            if (snapshot.selection != selection ||
                snapshot.currentPlayable.getStableKey() != requestedPlayable.getStableKey() ||
                snapshot.continueWatchingResolution !is ContinueWatchingResolution.Resolving
            ) {
                return@mutate snapshot
            }

            when {
                // With no saved position but an intro skip applicable, a seek request to 0 ms is
                // still issued. durationMs, shouldPrompt and isAutoResume keep their defaults.
                resolved == null && fallbackIntroSkip -> snapshot.copy(
                    continueWatchingResolution = ContinueWatchingResolution.ReadyToSeek(
                        ContinueWatchingSeekRequest(
                            episodeKey = selection.toEpisodeKey(machine.videoId),
                            selection = selection,
                            playable = requestedPlayable,
                            targetPositionMs = 0L,
                        ),
                    ),
                )
                // With no saved position and no intro skip, the phase ends as Completed with no
                // seek. Otherwise the saved position and duration become a prompted auto-resume
                // request; for example, a positionMs of 754000 gives a targetPositionMs of 754000.
                resolved == null -> snapshot.copy(
                    continueWatchingResolution = ContinueWatchingResolution.Completed,
                )
                else -> snapshot.copy(
                    continueWatchingResolution = ContinueWatchingResolution.ReadyToSeek(
                        ContinueWatchingSeekRequest(
                            episodeKey = selection.toEpisodeKey(machine.videoId),
                            selection = selection,
                            playable = requestedPlayable,
                            targetPositionMs = resolved.positionMs,
                            durationMs = resolved.durationMs,
                            shouldPrompt = true,
                            isAutoResume = true,
                        ),
                    ),
                )
            }
        }
    }
}
