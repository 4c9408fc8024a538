package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/** How many columns a list of cards gets for the width it has. */
fun adaptiveListColumnCount(maxWidth: Dp): Int = when {
    maxWidth < 600.dp -> 1
    maxWidth < 840.dp -> 2
    else -> 3
}

/**
 * One part of an adaptive list, in the order the LazyColumn emits them: a [Single] full-width item,
 * or a [Grid] of items laid out in rows of the current column count.
 */
sealed interface AdaptiveListSegment {
    data class Single(val key: String) : AdaptiveListSegment
    data class Grid(val keys: List<String>) : AdaptiveListSegment
}

class AdaptiveListLayoutBuilder {
    internal val segments = mutableListOf<AdaptiveListSegment>()

    fun single(key: String) {
        segments += AdaptiveListSegment.Single(key)
    }

    fun <T> grid(items: List<T>, key: (T) -> Any) {
        if (items.isNotEmpty()) segments += AdaptiveListSegment.Grid(items.map { key(it).toString() })
    }
}

/** The layout of an adaptive list, for mapping positions between column counts. */
fun adaptiveListLayout(block: AdaptiveListLayoutBuilder.() -> Unit): List<AdaptiveListSegment> =
    AdaptiveListLayoutBuilder().apply(block).segments.toList()

/** Every item's key, in order. */
fun itemKeyStrings(segments: List<AdaptiveListSegment>): List<String> = segments.flatMap {
    when (it) {
        is AdaptiveListSegment.Single -> listOf(it.key)
        is AdaptiveListSegment.Grid -> it.keys
    }
}

private fun rowsOf(size: Int, columns: Int): Int = (size + columns - 1) / columns

/** The index (among [itemKeyStrings]) of the first item in the lazy row at [lazyIndex]. */
fun itemIndexAtLazyIndex(segments: List<AdaptiveListSegment>, lazyIndex: Int, columns: Int): Int? {
    val cols = columns.coerceAtLeast(1)
    var lazy = 0
    var item = 0
    for (segment in segments) {
        when (segment) {
            is AdaptiveListSegment.Single -> {
                if (lazy == lazyIndex) return item
                lazy++; item++
            }
            is AdaptiveListSegment.Grid -> {
                val rows = rowsOf(segment.keys.size, cols)
                if (lazyIndex < lazy + rows) return item + (lazyIndex - lazy) * cols
                lazy += rows; item += segment.keys.size
            }
        }
    }
    return null
}

/** The lazy row that holds the item at [itemIndex]. */
fun lazyIndexOfItemIndex(segments: List<AdaptiveListSegment>, itemIndex: Int, columns: Int): Int? {
    val cols = columns.coerceAtLeast(1)
    var lazy = 0
    var item = 0
    for (segment in segments) {
        when (segment) {
            is AdaptiveListSegment.Single -> {
                if (item == itemIndex) return lazy
                lazy++; item++
            }
            is AdaptiveListSegment.Grid -> {
                if (itemIndex < item + segment.keys.size) return lazy + (itemIndex - item) / cols
                lazy += rowsOf(segment.keys.size, cols); item += segment.keys.size
            }
        }
    }
    return null
}

/**
 * Emits [items] as rows of [columns] cells (each cell an equal share of the width). Callers name
 * the column count [columnCount] or [columns].
 */
fun <T> LazyListScope.adaptiveItems(
    items: List<T>,
    columnCount: Int = 1,
    key: (T) -> Any,
    lazyListScope: LazyListScope = this,
    columns: Int = columnCount,
    itemContent: @Composable (T) -> Unit,
) {
    val cols = columns.coerceAtLeast(1)
    val rows = items.chunked(cols)
    lazyListScope.items(rows.size, key = { if (cols == 1) key(rows[it][0]) else "row:${key(rows[it][0])}" }) { rowIndex ->
        val row = rows[rowIndex]
        if (cols == 1) {
            itemContent(row[0])
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large)) {
                for (cell in 0 until cols) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        row.getOrNull(cell)?.let { itemContent(it) }
                    }
                }
            }
        }
    }
}

/** When the column count changes, scrolls so the item that was first on screen stays first. */
@Composable
fun KeepFirstVisibleItemOnColumnChange(listState: LazyListState, columnCount: Int, layout: List<AdaptiveListSegment>) {
    val last = remember { intArrayOf(columnCount) }
    SideEffect {
        val old = last[0]
        last[0] = columnCount
        if (old == columnCount) return@SideEffect
        val item = itemIndexAtLazyIndex(layout, listState.firstVisibleItemIndex, old) ?: return@SideEffect
        val target = lazyIndexOfItemIndex(layout, item, columnCount) ?: return@SideEffect
        if (target != listState.firstVisibleItemIndex) listState.requestScrollToItem(target)
    }
}

@Composable
@JvmName("keepFirstVisibleItemOnColumnChangeOf")
fun LazyListState.KeepFirstVisibleItemOnColumnChange(columnCount: Int, layout: List<AdaptiveListSegment>) =
    KeepFirstVisibleItemOnColumnChange(this, columnCount, layout)

/**
 * The width of [itemCount] columns beside a [secondaryAxisWidth] label column: they share the
 * space when each gets at least [desiredItemWidth]; otherwise each keeps that width and the row
 * overflows (scrolls).
 */
fun decideAdaptiveItemWidth(availableWidth: Dp, itemCount: Int, desiredItemWidth: Dp, secondaryAxisWidth: Dp): AdaptiveItemWidth {
    if (itemCount <= 0) return AdaptiveItemWidth(desiredItemWidth, false)
    val share = (availableWidth - secondaryAxisWidth) / itemCount
    return if (share >= desiredItemWidth) AdaptiveItemWidth(share, false) else AdaptiveItemWidth(desiredItemWidth, true)
}

/** The width of the widest of [texts] in [textStyle], plus padding and breathing room; at least [minWidth]. */
@Composable
fun rememberWidestTextWidthWithPadding(
    texts: List<String>,
    textStyle: TextStyle,
    horizontalPadding: Dp,
    breathingRoom: Dp = 0.dp,
    minWidth: Dp = 0.dp,
): Dp {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    return remember(texts, textStyle, horizontalPadding, breathingRoom, minWidth, density) {
        val widest = texts.maxOfOrNull { measurer.measure(it, textStyle, maxLines = 1).size.width } ?: 0
        maxOf(with(density) { widest.toDp() } + horizontalPadding + breathingRoom, minWidth)
    }
}
