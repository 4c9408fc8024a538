package com.yy.myuko.shared.presentation.screen.calendar.component

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt

/**
 * A *pure* tab row: draws tabs horizontally into a [ScrollState] and keeps
 * [selectedIndex]'s tab on-screen whenever the selection changes. It defines no
 * value space of its own — [itemCount] is just the number of tabs. Selection is
 * driven entirely from outside via [selectedIndex].
 *
 * Free of per-tab measuring/offsets: the row's and every tab's *final placement*
 * ([onPlaced]) is hoisted up, and the selected tab's start/end positions are read
 * in the row's local space (including [contentPadding]).
 */
@Composable
fun FollowSelectedTabRow(
    selectedIndex: Int,
    itemCount: Int,
    contentPadding: PaddingValues,
    spacing: Dp,
    modifier: Modifier = Modifier,
    state: ScrollState = rememberScrollState(),
    /** `item(index, onPlaced)` — apply [onPlaced] so the row can position the selected tab. */
    item: @Composable (index: Int, onPlaced: Modifier) -> Unit,
) {
    // Kept across recompositions so that placements recorded during layout are still there when
    // the effect reads them.
    val coordinates = remember { TabRowCoordinates() }
    val layoutDirection = LocalLayoutDirection.current
    val horizontalPadding = with(LocalDensity.current) {
        contentPadding.calculateStartPadding(layoutDirection).toPx()
    }

    // Keyed on both values. A new selection cancels any scroll still in flight and starts over.
    LaunchedEffect(selectedIndex, itemCount) {
        val index = selectedIndex
        if (index < 0 || index >= itemCount) return@LaunchedEffect
        var frames = 0
        // Waits at most 10 frames for the placements. If they are still missing, the null and
        // attachment checks below end the effect without scrolling.
        while (!coordinates.isReady(index) && frames < 10) { withFrameNanos { }; frames++ }

        val row = coordinates.row ?: return@LaunchedEffect
        if (!row.isAttached) return@LaunchedEffect
        val tab = coordinates.tabs[index] ?: return@LaunchedEffect
        if (!tab.isAttached) return@LaunchedEffect

        // The row's coordinates come from before horizontalScroll, so this x is measured in the
        // visible viewport, not in the scrolled content.
        val selectedStart = row.localPositionOf(tab, Offset.Zero).x
        val selectedEnd = selectedStart + tab.size.width

        val target = tabStripScrollTarget(
            selectedStart = selectedStart,
            selectedEnd = selectedEnd,
            rowWidth = row.size.width.toFloat(),
            contentStart = horizontalPadding,
            scrollValue = state.value,
            maxScroll = state.maxValue,
        )
        // Marks the row as positioned even when no scroll is needed, so the next change animates.
        if (target == state.value) { coordinates.positionedOnce = true; return@LaunchedEffect }

        // Jump the first time; animate every selection change after.
        if (coordinates.positionedOnce) state.animateScrollTo(target) else state.scrollTo(target)
        coordinates.positionedOnce = true
    }

    Row(
        modifier = modifier
            .onPlaced { coordinates.row = it }
            .horizontalScroll(state)
            .padding(contentPadding),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.Top,
    ) {
        // A tab whose item ignores the modifier never records its placement, and selecting it
        // never scrolls.
        repeat(itemCount) { index ->
            item(index, Modifier.onPlaced { coordinates.tabs[index] = it })
        }
    }
}

/**
 * The scroll value that keeps a tab at `[selectedStart, selectedEnd]` on screen,
 * or [scrollValue] if it is already fully visible — i.e. selection never moves a
 * tab that's visible.
 *
 * It scrolls exactly to bring [selectedStart]/[selectedEnd] to the content edges,
 * clamped to `[0, maxScroll]`. Pure, with no dependency on the UI.
 */
fun tabStripScrollTarget(
    selectedStart: Float,
    selectedEnd: Float,
    rowWidth: Float,
    contentStart: Float,
    scrollValue: Int,
    maxScroll: Int,
): Int {
    val adjustment = when {
        // Example: with scrollValue 100, contentStart 16 and selectedStart 4, the adjustment is
        // -12, giving a target of 88.
        selectedStart < contentStart -> selectedStart - contentStart
        selectedEnd > rowWidth - contentStart -> selectedEnd - (rowWidth - contentStart)
        else -> return scrollValue
    }
    // maxOf keeps the upper bound at least 0, so coerceIn never gets a range whose maximum is
    // below its minimum.
    return (scrollValue + adjustment).roundToInt().coerceIn(0, maxOf(0, maxScroll))
}

/**
 * Placements recorded during layout: the row's, and each tab's by index. [positionedOnce] turns
 * true once the row has been scrolled to a selection (or found it visible) for the first time.
 */
internal class TabRowCoordinates {
    var row: LayoutCoordinates? = null
    val tabs: MutableMap<Int, LayoutCoordinates> = HashMap()
    var positionedOnce: Boolean = false

    /** Both the row and the tab at [index] have been placed. */
    fun isReady(index: Int): Boolean = row != null && tabs[index] != null
}
