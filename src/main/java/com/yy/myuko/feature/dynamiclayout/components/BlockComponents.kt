/*
 * Registers two container components that expand a data list through an item template into child
 * nodes and render each with DynamicLayoutContent. Expansion is remembered per items and template
 * pair, so it reruns only when either changes. The list lays its nodes out in a column, or a row
 * when horizontal, with spacing between them and padding around; the grid chunks them into rows of
 * equal-weight cells.
 */
package com.yy.myuko.feature.dynamiclayout.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.yy.myuko.feature.dynamiclayout.DynamicLayoutContent
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.event.VisibilityEvent
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ItemExpansion

val ComponentTypes.ListBlock: ComponentType by componentType("ListBlock")

/** One node per item from the item template, in a column, or a row when horizontal. */
val listBlockComponent: DynamicComponent<ListBlockProperties> = buildDynamicComponent<ListBlockProperties>(
    ComponentTypes.ListBlock,
    ComponentCategory.Container,
    ComponentDescriptor(
        name = "列表",
        description = "按数据逐项展开模板",
        icon = "view_list",
        group = ComponentGroup.Container,
        selectedBoundedEventTypes = listOf(VisibilityEvent::class),
    ),
) {
    val props = properties
    val nodes = remember(props.items, props.itemTemplate) { ItemExpansion.expand(props.items, props.itemTemplate) }
    // Padding comes after the properties' own modifier, so it sits inside whatever that modifier
    // sets, such as a size or background.
    val modifier = props.modifier().padding(PaddingValues(props.contentPadding.dp))
    // Any other orientation, including an empty one, gives a column; the match ignores case.
    if (props.orientation.equals("horizontal", ignoreCase = true)) {
        Row(modifier, horizontalArrangement = Arrangement.spacedBy(props.spacing.dp)) {
            nodes.forEach { DynamicLayoutContent(it) }
        }
    } else {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(props.spacing.dp)) {
            nodes.forEach { DynamicLayoutContent(it) }
        }
    }
}

val ComponentTypes.GridBlock: ComponentType by componentType("GridBlock")

/** One node per item from the item template, in rows of [GridBlockProperties.columns] equal cells. */
val gridBlockComponent: DynamicComponent<GridBlockProperties> = buildDynamicComponent<GridBlockProperties>(
    ComponentTypes.GridBlock,
    ComponentCategory.Container,
    ComponentDescriptor(
        name = "宫格",
        description = "按数据逐项展开模板，按列排布",
        icon = "grid_view",
        group = ComponentGroup.Container,
        selectedBoundedEventTypes = listOf(VisibilityEvent::class),
    ),
) {
    val props = properties
    val nodes = remember(props.items, props.itemTemplate) { ItemExpansion.expand(props.items, props.itemTemplate) }
    val gap = Arrangement.spacedBy(props.spacing.dp)
    // Unlike the list, the grid adds no content padding; the one spacing serves between rows and
    // between cells.
    Column(props.modifier(), verticalArrangement = gap) {
        // A columns value of zero or less is treated as one, so 0 columns and 5 nodes give five
        // one-cell rows.
        nodes.chunked(props.columns.coerceAtLeast(1)).forEach { rowNodes ->
            Row(horizontalArrangement = gap) {
                rowNodes.forEach { Box(Modifier.weight(1f)) { DynamicLayoutContent(it) } }
                // Pads a short last row with empty weighted boxes so its cells keep the width of
                // full rows: 3 columns and 7 nodes leave one node and two fillers in the last row.
                // When columns is below 1, the count is negative and none are added.
                repeat(props.columns - rowNodes.size) { Box(Modifier.weight(1f)) }
            }
        }
    }
}
