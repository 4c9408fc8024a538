/*
 * Turns the stream of "list reached the end" values into LoadMore requests, checked against the
 * paging flags of the result state given at construction. The flags are not reread, so a new state
 * needs a new collector.
 */
package com.yy.myuko.shared.presentation.screen.search

import kotlinx.coroutines.flow.FlowCollector

/**
 * 列表滚到底（见 SearchResultScrollObserver）时请求下一页：还有更多、当前没在加载、上次加载没失败时才发
 * [SearchAction.LoadMore]；失败后由用户点「重试」再发。
 */
internal class SearchResultCollector(
    private val state: SearchUiState.Result,
    private val onAction: (SearchAction) -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && state.hasMoreResults && !state.isLoadingMore && !state.loadMoreFailed) {
            onAction(SearchAction.LoadMore)
        }
    }
}
