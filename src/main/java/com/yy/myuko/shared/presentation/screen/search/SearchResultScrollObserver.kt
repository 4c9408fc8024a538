/*
 * observe() suspends while collecting, re-evaluating shouldLoadMore whenever the list layout
 * changes and passing only changed booleans to a SearchResultCollector built from the result state
 * and onAction.
 */
package com.yy.myuko.shared.presentation.screen.search

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal class SearchResultScrollObserver(
    private val lazyListState: LazyListState,
    private val state: SearchUiState.Result,
    private val onAction: (SearchAction) -> Unit,
) {
    suspend fun observe() {
        snapshotFlow { shouldLoadMore(lazyListState) }
            .distinctUntilChanged()
            .collect(
                SearchResultCollector(
                    state = state,
                    onAction = onAction,
                ),
            )
    }
}

// True once the list can no longer scroll or the last visible item is within 3 of the end.
private fun shouldLoadMore(state: LazyListState): Boolean {
    val layoutInfo = state.layoutInfo
    val totalItems = layoutInfo.totalItemsCount
    // With no visible items the index falls back to 0.
    val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    // An empty list never triggers; with 20 items and last visible index 17, 17 >= 17 gives true.
    return if (totalItems > 0) (state.canScrollForward.not() || lastVisibleIndex >= totalItems - 3) else false
}
