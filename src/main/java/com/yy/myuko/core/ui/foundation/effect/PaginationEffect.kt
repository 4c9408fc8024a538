/*
 * Both effects watch the layout info of a lazy container in a snapshotFlow and compute whether the
 * last visible item is within threshold of the end. That flag goes through distinctUntilChanged
 * and filter, so the callback runs when it turns true and again only after it has been false in
 * between. rememberUpdatedState lets the newest callback run without restarting the effect.
 */
package com.yy.myuko.core.ui.foundation.effect

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/**
 * Calls [onLoadMore] each time the list scrolls to within [threshold] items of its end.
 */
@Composable
fun LazyListPaginationEffect(listState: LazyListState, threshold: Int = 3, onLoadMore: () -> Unit) {
    val latest = rememberUpdatedState(onLoadMore)
    LaunchedEffect(listState, threshold) {
        snapshotFlow {
            val info = listState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Example: 20 items and threshold 3 give true once index 16 is visible, since 16 >= 20
            // - 1 - 3.
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 1 - threshold
        }.distinctUntilChanged().filter { it }.collect { latest.value() }
    }
}

/**
 * Calls [onLoadMore] each time the grid scrolls to within [threshold] items of its end.
 */
@Composable
fun LazyGridPaginationEffect(gridState: LazyGridState, threshold: Int = 3, onLoadMore: () -> Unit) {
    val latest = rememberUpdatedState(onLoadMore)
    LaunchedEffect(gridState, threshold) {
        snapshotFlow {
            val info = gridState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            // Grid indexes count items, not rows, so a 3-column grid with threshold 3 fires about
            // one row from the end.
            info.totalItemsCount > 0 && last >= info.totalItemsCount - 1 - threshold
        }.distinctUntilChanged().filter { it }.collect { latest.value() }
    }
}
