package com.yy.myuko.shared.presentation.screen.calendar.component

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/**
 * Lays [itemCount] items under an optional [header]: one column on narrow widths, as many columns
 * of at least [minWidth] as fit otherwise. [item] gets its index, whether it sits in a timeline of
 * several items (isInGrid) and whether it is the only item.
 */
@Composable
internal fun AutoAdaptiveGrid(
    itemCount: Int,
    minWidth: Dp,
    header: (@Composable () -> Unit)? = null,
    item: @Composable (index: Int, isInGrid: Boolean, isSingleItem: Boolean) -> Unit,
) {
    val isSingleItem = itemCount == 1
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val columns = (maxWidth / minWidth).toInt().coerceAtLeast(1)
        Column(Modifier.fillMaxWidth()) {
            header?.invoke()
            (0 until itemCount).chunked(columns).forEach { rowIndices ->
                Row(Modifier.fillMaxWidth()) {
                    rowIndices.forEach { index ->
                        Column(Modifier.weight(1f)) { item(index, !isSingleItem, isSingleItem) }
                    }
                    // A short last row keeps its cells at the width of the full rows.
                    repeat(columns - rowIndices.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
