/*
 * Lays out the home header's dynamic nodes. Narrow windows stack them in one column, and windows
 * at least 600 wide pair them into rows, optionally in reverse order. A pair that holds a channel
 * tab row uses a custom measure policy: the tab row gets its intrinsic width, capped by
 * homeHeaderTabsMaxWidth when the width is bounded, and the other slot gets the leftover width.
 * Pairs without a tab row split the row evenly by weight.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.layout.currentAppWindowAdaptiveInfo
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.invoke

/**
 * Space kept free for the search slot when the tab row is capped; the measure policy converts it
 * to pixels.
 */
private val HomeHeaderSearchMinWidth = 240.dp

@Composable
fun HomeHeader(
    nodes: List<ComponentNode>,
    reversed: Boolean = true,
) {
    if (nodes.isEmpty()) return
    val info = currentAppWindowAdaptiveInfo()

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = MyukoTheme.paddings.medium),
    ) {
        // Wide windows lay the nodes out two per row
        if (info.windowSizeClass.isWidthAtLeastBreakpoint(600)) {
            // Reversing happens before chunking, so with reversed true the nodes A, B, C give rows
            // [C, B] and [A].
            val orderedNodes = if (reversed) nodes.reversed() else nodes
            orderedNodes.chunked(2).forEach { rowNodes ->
                HomeHeaderWideRow(rowNodes)
            }
        } else {
            // Narrow windows ignore reversed and show the nodes one under another in their given
            // order.
            nodes.forEach { node -> node.invoke() }
        }
    }
}

@Composable
private fun HomeHeaderWideRow(
    nodes: List<ComponentNode>,
) {
    // Only the first node whose type matches ChannelTabRow gets the special width.
    val tabRowIndex = nodes.indexOfFirst { it.type == ComponentTypes.ChannelTabRow.type }
    // A lone node, such as the odd one left by chunked(2), or a pair without a tab row falls back
    // to equal weights, so a single node fills the whole row.
    if (tabRowIndex < 0 || nodes.size < 2) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            nodes.forEach { node ->
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    node.invoke()
                }
            }
        }
        return
    }

    // The tab row gets its intrinsic width (capped when bounded); the other slots share the rest
    val measurePolicy = remember(tabRowIndex) {
        // The policy is remembered per tabRowIndex because the lambda captures it, while the node
        // count is read from measurables on every measure.
        MeasurePolicy { measurables, constraints ->
            val desiredTabsWidth = measurables[tabRowIndex]
                .maxIntrinsicWidth(constraints.maxHeight)

            val availableWidth: Int
            // With a bounded width the row fills it. For example, maxWidth 1000 with a desired tab
            // width of 700 caps the tabs at 600 and leaves 400 for the other slot.
            val tabsMaxWidth = if (constraints.hasBoundedWidth) {
                availableWidth = constraints.maxWidth
                desiredTabsWidth.coerceAtMost(
                    homeHeaderTabsMaxWidth(
                        maxWidth = availableWidth,
                        searchWidth = HomeHeaderSearchMinWidth.roundToPx(),
                    ),
                )
            } else {
                // Without a width bound nothing is capped, so the row is as wide as all children's
                // intrinsic widths together and the other slots share their own intrinsic sum.
                availableWidth = desiredTabsWidth + measurables
                    .withIndex()
                    .sumOf { indexedMeasurable ->
                        if (indexedMeasurable.index == tabRowIndex) {
                            0
                        } else {
                            indexedMeasurable.value.maxIntrinsicWidth(constraints.maxHeight)
                        }
                    }
                desiredTabsWidth
            }

            val remainingWidth = (availableWidth - tabsMaxWidth).coerceAtLeast(0)
            var allocatedRemainingWidth = 0
            var slotIndex = 0

            val placeables = measurables.mapIndexed { index, measurable ->
                val width = if (index == tabRowIndex) {
                    tabsMaxWidth
                } else {
                    // Non-tab slots are numbered from 1, so the last one reaches
                    // measurables.lastIndex. With three children and 301 px left, the first slot
                    // gets 150 and the last gets 151.
                    slotIndex++
                    // The last slot takes whatever the integer division left over
                    val slotWidth = if (slotIndex == measurables.lastIndex) {
                        remainingWidth - allocatedRemainingWidth
                    } else {
                        remainingWidth / (measurables.size - 1)
                    }
                    allocatedRemainingWidth += slotWidth
                    slotWidth
                }
                // Each child is forced to exactly its width, while its height may range from zero
                // up to the row's maximum height.
                measurable.measure(
                    Constraints(
                        minWidth = width,
                        maxWidth = width,
                        maxHeight = constraints.maxHeight,
                    ),
                )
            }

            // The placeables list cannot be empty here because this path needs at least two nodes.
            val rowHeight = placeables.maxOf { it.height }.coerceIn(
                constraints.minHeight,
                constraints.maxHeight,
            )
            layout(availableWidth, rowHeight) {
                var position = 0
                // Children sit edge to edge from the start side in node order and are centred
                // vertically; placeRelative mirrors them in right-to-left layouts.
                placeables.forEach { placeable ->
                    placeable.placeRelative(
                        x = position,
                        y = (rowHeight - placeable.height) / 2,
                    )
                    position += placeable.width
                }
            }
        }
    }

    Layout(
        content = {
            nodes.forEach { node ->
                Box(contentAlignment = Alignment.TopStart) {
                    node.invoke()
                }
            }
        },
        measurePolicy = measurePolicy,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** At most 60% of the width and room for the search, but never less than half the width. */
internal fun homeHeaderTabsMaxWidth(
    maxWidth: Int,
    searchWidth: Int,
): Int {
    // With maxWidth 1000 and searchWidth 240 the result is min(600, 760) = 600. With maxWidth 400
    // it is min(240, 160) = 160, which is raised to the floor of 200.
    val leastCrowdedTabsWidth = (maxWidth * 0.6f).toInt()
    return minOf(
        leastCrowdedTabsWidth,
        maxWidth - searchWidth,
    ).coerceAtLeast(maxWidth / 2)
}
