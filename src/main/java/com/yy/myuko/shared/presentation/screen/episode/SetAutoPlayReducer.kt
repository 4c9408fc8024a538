/*
 * Reducer that sets isAutoPlayEnabled in the Active state to the action's enabled flag, copying
 * everything else unchanged.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class SetAutoPlayReducer {
    suspend operator fun invoke(
        snapshot: ChangeableState<EpisodeState.Active>,
        action: EpisodeAction.SetAutoPlay,
    ): ChangedState<EpisodeState> = snapshot.mutate {
        copy(isAutoPlayEnabled = action.enabled)
    }
}
