/*
 * Returns from editing to the earlier result by overriding the state with the Search's
 * sourceResult. The copy takes the fields edited in the meantime from the current Search and
 * clears both load-more flags. A snapshot that is not a Search, has no sourceResult or has a
 * pendingSearchKeyword leaves the state unchanged.
 */
package com.yy.myuko.shared.presentation.screen.search

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 从编辑返回结果页。
 *
 * 仅在 sourceResult 存在且没有待搜索关键词时才转回，否则 no change。
 * 在 sourceResult 上用当前 Search 的共同字段覆盖，并复位加载更多状态。
 */
internal class BackToResultReducer {
    suspend operator fun invoke(
        state: ChangeableState<SearchUiState>,
        action: SearchAction.BackToResult
    ): ChangedState<SearchUiState> {
        val snapshot = state.snapshot
        if (snapshot !is SearchUiState.Search) {
            return state.noChange()
        }

        val sourceResult = snapshot.sourceResult
        if (sourceResult == null || snapshot.pendingSearchKeyword != null) {
            return state.noChange()
        }
        // override swaps the whole Search for the copied result, not just some fields. The version
        // still increases: a Search at searchTextVersion 4 yields a result at 5. Clearing
        // isLoadingMore and loadMoreFailed stops an earlier load-more from looking active or
        // failed.
        return state.override {
            sourceResult.copy(
                searchTextVersion = snapshot.searchTextVersion + 1,
                defaultKeyword = snapshot.defaultKeyword,
                hotSearchTitle = snapshot.hotSearchTitle,
                recommendFilms = snapshot.recommendFilms,
                searchHistory = snapshot.searchHistory,
                isHistoryExpanded = snapshot.isHistoryExpanded,
                hotSearchLoadState = snapshot.hotSearchLoadState,
                isLoadingMore = false,
                loadMoreFailed = false
            )
        }
    }
}
