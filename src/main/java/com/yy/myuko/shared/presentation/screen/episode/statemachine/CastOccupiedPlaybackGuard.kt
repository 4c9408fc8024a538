/*
 * Installs handlers on the Active state that intercept the cast-return action and the
 * episode-switch actions. Each handler reads state.snapshot and checks helper predicates. It then
 * either calls a caller-supplied callback and mutates the state, re-dispatches a follow-up action,
 * or leaves the state unchanged. Every handler uses CancelPrevious, so a new action of the same
 * type cancels a still-running handler for the earlier one. Callbacks always receive the snapshot
 * taken before the mutation.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine

import com.freeletics.flowredux2.ExecutionPolicy.CancelPrevious
import com.freeletics.flowredux2.InStateBuilder
import com.yy.myuko.shared.presentation.screen.episode.CastOccupancy
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState.Active
import com.yy.myuko.shared.presentation.screen.episode.heldEpisodeSwitchTarget
import com.yy.myuko.shared.presentation.screen.episode.reloadForRemoteUpgrade

internal fun InStateBuilder<Active, EpisodeState, EpisodeAction>.installCastOccupiedPlaybackGuard(
    castOccupancy: (Active) -> CastOccupancy?,
    onReturnToCast: (Active) -> Unit,
    dispatchAction: (EpisodeAction) -> Unit,
    onReloadToSelectEpisode: (Active) -> Unit,
    onEpisodeSelectQueued: (Active) -> Unit,
) {
    on<EpisodeAction.ReturnToCastRemote>(CancelPrevious) { state, _ ->
        if (castOccupancy(state.snapshot) != null) {
            onReturnToCast(state.snapshot)
        }
        state.noChange()
    }
    on<EpisodeAction.EpisodeItemClicked>(CancelPrevious) { state, action ->
        if (state.snapshot.isEpisodeUnknownToPlayback(
                episodeName = action.episodeName,
                episodeNum = action.episodeNum,
            )
        ) {
            // An episode unknown to playback notifies the caller and then rewrites the state
            // through reloadToSelectEpisode, while a known episode is re-dispatched as
            // SelectEpisode.
            onReloadToSelectEpisode(state.snapshot)
            state.mutate {
                reloadToSelectEpisode(
                    episodeName = action.episodeName,
                    episodeNum = action.episodeNum,
                )
            }
        } else {
            dispatchAction(EpisodeAction.SelectEpisode(action.episodeName, action.episodeNum))
            state.noChange()
        }
    }
    on<EpisodeAction.SelectEpisode>(CancelPrevious) { state, action ->
        when {
            // Branches are tried in order, so a held switch target wins over the idle-tap checks,
            // and queuing applies only when no earlier case matched.
            heldEpisodeSwitchTarget(state.snapshot, action) != null -> {
                onReloadToSelectEpisode(state.snapshot)
                state.mutate { reloadForHeldEpisodeSwitch(action) }
            }
            isIdleCurrentEpisodeTap(state.snapshot, action) -> {
                dispatchAction(EpisodeAction.PlayClicked)
                state.noChange()
            }
            // Both idle-tap cases answer with PlayClicked instead of changing the state.
            isIdleOtherEpisodeTapBeforeGate(state.snapshot, action) -> {
                dispatchAction(EpisodeAction.PlayClicked)
                state.noChange()
            }
            queuedEpisodeSelectTarget(state.snapshot, action) != null -> {
                onEpisodeSelectQueued(state.snapshot)
                state.mutate { queueEpisodeSelect(action) }
            }
            else -> state.noChange()
        }
    }
    on<EpisodeAction.NextEpisode>(CancelPrevious) { state, action ->
        if (heldEpisodeSwitchTarget(state.snapshot, action) != null) {
            onReloadToSelectEpisode(state.snapshot)
            state.mutate { reloadForHeldEpisodeSwitch(action) }
        } else {
            state.noChange()
        }
    }
    on<EpisodeAction.PreviousEpisode>(CancelPrevious) { state, action ->
        if (heldEpisodeSwitchTarget(state.snapshot, action) != null) {
            onReloadToSelectEpisode(state.snapshot)
            state.mutate { reloadForHeldEpisodeSwitch(action) }
        } else {
            state.noChange()
        }
    }
}

// Falls back to the unchanged state when there is no held target or the reload yields nothing.
private fun Active.reloadForHeldEpisodeSwitch(action: EpisodeAction): Active {
    // The target is looked up again on the state being mutated, and a null result leaves that
    // state as it is.
    val target = heldEpisodeSwitchTarget(this, action) ?: return this
    // Held switches always request a fresh playback-position sync.
    return reloadForRemoteUpgrade(
        requiresFreshPlaybackPositionSync = true,
        selectedEpisodeResult = target,
    ) ?: this
}
