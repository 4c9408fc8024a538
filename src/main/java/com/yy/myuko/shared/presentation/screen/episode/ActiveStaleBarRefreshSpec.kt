/*
 * Handles a click on the stale-data bar by passing the network state, a toast callback and an
 * action dispatcher to the shared handler.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.presentation.screen.episode.statemachine.onStaleBarRefreshClicked

internal class ActiveStaleBarRefreshSpec(private val viewModel: EpisodeViewModel) {

    suspend fun invoke(
        state: ChangeableState<EpisodeState.Active>,
        action: EpisodeAction.StaleBarRefreshClicked
    ): ChangedState<out EpisodeState> {
        onStaleBarRefreshClicked(
            viewModel.detailNetworkOnline,
            { message -> viewModel.pageToaster.show(message) },
            { contentAction -> viewModel.dispatchAction(contentAction) },
        )
        // All effects happen through the callbacks, so the state itself never changes here.
        return state.noChange()
    }
}
