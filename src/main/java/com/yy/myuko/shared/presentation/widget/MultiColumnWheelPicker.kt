/*
 * Lays out one snapping LazyColumn per column inside a fixed-height row, each with its own list
 * state that starts at a clamped initial index. A coroutine per column watches that state and,
 * once a scroll settles, reports the column and its first visible index through the single
 * resolved callback. The same index decides which row is highlighted.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/**
 * Side-by-side wheels, one per column, [visibleCount] rows of [itemHeight] tall, each snapping to
 * the row in the middle. Each column starts at its initial index; a move reports (column, index).
 *
 * Callers name the inputs differently; each group means the same: [columnItems]/[items]/[columns],
 * [initialIndices]/[initialIndexPerItem], [onSelectionChanged]/[onSelectedItemIndexChanged]/
 * [onColumnSelected].
 */
@Composable
fun MultiColumnWheelPickerContent(
    modifier: Modifier = Modifier,
    columnItems: List<List<String>>? = null,
    items: List<List<String>>? = null,
    columns: List<List<String>>? = null,
    initialIndices: List<Int>? = null,
    initialIndexPerItem: List<Int>? = null,
    onSelectionChanged: ((Int, Int) -> Unit)? = null,
    onSelectedItemIndexChanged: ((Int, Int) -> Unit)? = null,
    onColumnSelected: ((Int, Int) -> Unit)? = null,
    visibleCount: Int = 3,
    itemHeight: Dp = 40.dp,
) {
    // For each group, the first non-null alias wins. With no columns given, the row is empty.
    val wheelColumns = columnItems ?: items ?: columns ?: emptyList()
    val starts = initialIndices ?: initialIndexPerItem ?: emptyList()
    // With no callback given, moves are silently dropped.
    val onChange = onSelectionChanged ?: onSelectedItemIndexChanged ?: onColumnSelected ?: { _, _ -> }
    // Blank rows above and below let the first and last items reach the middle row.
    val edge = itemHeight * (visibleCount / 2)
    // Three visible rows at 40dp give a 120dp row. The padding uses integer division, so
    // visibleCount 3 pads 40dp at each end, and 4 pads 80dp.
    Row(
        modifier = modifier.fillMaxWidth().height(itemHeight * visibleCount),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        wheelColumns.forEachIndexed { column, options ->
            val start = starts.getOrElse(column) { 0 }.coerceIn(0, maxOf(options.size - 1, 0))
            val listState = rememberLazyListState(initialFirstVisibleItemIndex = start)
            // The pair changes when scrolling stops, even at the same index, so a drag that
            // settles back on its start row is still reported. Index changes during a scroll carry
            // scrolling = true and are ignored.
            LaunchedEffect(listState, column) {
                // The first value is the start index, which is not a move.
                snapshotFlow { listState.isScrollInProgress to listState.firstVisibleItemIndex }
                    .distinctUntilChanged()
                    .drop(1)
                    .collect { (scrolling, index) -> if (!scrolling) onChange(column, index) }
            }
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(vertical = edge),
                flingBehavior = rememberSnapFlingBehavior(listState),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                itemsIndexed(options) { index, option ->
                    Box(modifier = Modifier.height(itemHeight), contentAlignment = Alignment.Center) {
                        SingleText(
                            text = option,
                            color = if (index == listState.firstVisibleItemIndex) {
                                MyukoTheme.colorScheme.textAndIconColorPrimary
                            } else {
                                MyukoTheme.colorScheme.textAndIconColorDisabled
                            },
                            style = MyukoTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}
