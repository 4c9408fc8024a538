/*
 * Starts a new device search on the SearchDevice action, resetting search metrics on the spec
 * before the state update.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class SearchDeviceHandler(
    private val spec: CastStateMachineSpec,
) {
    /**
     * Unlike the search started after network recovery, this copy leaves isLocalNetworkUnavailable
     * as it is.
     */
    private fun CastState.startSearch(): CastState = this
        .copy(
            isSearching = true,
            searchSessionId = searchSessionId + 1,
            devices = emptyList(),
        )

    suspend operator fun invoke(
        state: ChangeableState<CastState>,
        @Suppress("UNUSED_PARAMETER") action: CastAction.SearchDevice,
    ): ChangedState<CastState> {
        spec.resetSearchMetrics()
        return state.mutate { startSearch() }
    }
}
