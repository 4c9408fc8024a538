/*
 * Handles a hot-search reconnect by branching on the current hotSearchLoadState. A failure
 * restarts loading, a load in progress is left alone, and a finished load releases any stored
 * waiter.
 */
package com.yy.myuko.shared.presentation.screen.search

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * ReconnectHotSearch：热搜重连。
 *
 * - Failed → 切到 Loading
 * - Loading → no change
 * - Loaded → 取出 reconnectWaiter 并以 true 完成
 */
internal class ReconnectHotSearchReducer(
    private val model: SearchViewModel
) {
    suspend operator fun invoke(
        state: ChangeableState<SearchUiState>,
        action: SearchAction.ReconnectHotSearch
    ): ChangedState<SearchUiState> = when (state.snapshot.hotSearchLoadState) {
        HotSearchLoadState.Failed -> {
            state.mutate {
                // updateCommon comes from the view model, so with(model) is needed here.
                with(model) {
                    it.updateCommon(
                        hotSearchLoadState = HotSearchLoadState.Loading
                    )
                }
            }
        }
        HotSearchLoadState.Loading -> state.noChange()
        HotSearchLoadState.Loaded -> {
            // getAndSet(null) takes the waiter and clears the slot in one step, so a stored waiter
            // is completed once even if reconnects repeat. When the slot is empty, nothing
            // happens.
            model.reconnectWaiter.getAndSet(null)?.complete(true)
            state.noChange()
        }
    }
}
