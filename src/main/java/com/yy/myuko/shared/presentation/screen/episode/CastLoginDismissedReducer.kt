/*
 * Reducer for a dismissed cast login: it mutates the Active state to cancel the pending cast
 * request carried by the action.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/** 拒登落回：清 pendingCastRequest。 */
internal class CastLoginDismissedReducer {
    suspend operator fun invoke(
        requireSnapshot: ChangeableState<EpisodeState.Active>,
        value: EpisodeAction.InternalCastLoginDismissed,
    ): ChangedState<EpisodeState> = requireSnapshot.mutate {
        cancelPendingCastRequest(value.request)
    }
}
