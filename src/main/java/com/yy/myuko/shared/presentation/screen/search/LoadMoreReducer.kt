/*
 * Starts a load-more on the Result state by setting isLoadingMore and clearing any earlier
 * loadMoreFailed. It only accepts a Result, yet returns the general SearchUiState type.
 */
package com.yy.myuko.shared.presentation.screen.search

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 结果页加载更多。
 *
 * 仅在当前不在加载更多中且有更多结果时才启动，否则 no change。
 * 纯状态变更：设置 isLoadingMore = true 并复位 loadMoreFailed。
 */
internal class LoadMoreReducer {
    suspend operator fun invoke(
        state: ChangeableState<SearchUiState.Result>,
        action: SearchAction.LoadMore
    ): ChangedState<SearchUiState> {
        // A request already in flight, or hasMoreResults being false, makes the action a no-op, so
        // repeated triggers cause no second start.
        if (state.snapshot.isLoadingMore || !state.snapshot.hasMoreResults) {
            return state.noChange()
        }
        return state.mutate {
            it.copy(isLoadingMore = true, loadMoreFailed = false)
        }
    }
}
