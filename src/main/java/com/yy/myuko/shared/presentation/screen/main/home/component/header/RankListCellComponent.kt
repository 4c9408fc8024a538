/*
 * Registers the rank list cell with the dynamic layout registry and connects a node's properties,
 * children and events to the RankListCell composable. At render time the content reads the current
 * node and event router from composition locals. It draws the node's children as the icon slot
 * with the caller's registry block and forwards HomeUiEvent values to the router tagged with the
 * node id.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header

import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent

val ComponentTypes.RankListCell: ComponentType by componentType()

public fun ComponentRegistry.RankListCell(
    icon: ComponentRegistry.() -> Unit = {},
) {
    +buildDynamicComponent<RankListCellProperties>(
        ComponentTypes.RankListCell,
        ComponentCategory.Leaf,
        ComponentDescriptor(
            name = "RankListCell",
            group = ComponentGroup.Other,
            category = ComponentCategory.Leaf,
            events = listOf(HomeUiEvent::class),
        ),
    ) {
        val eventRouter = LocalEventRouter.current
        // A node without an id still dispatches its events, using an empty id.
        val id = LocalComponentNode.current.id ?: ""
        // The dispatch lambda is remembered per router and id, so recompositions pass the same
        // instance until either value changes.
        RankListCell(
            // Renders the node's children with the components registered for the icon slot
            { LocalComponentNode.current.children.forEach { RenderChild(it, icon) } },
            properties.text,
            properties.textColor,
            remember(eventRouter, id) {
                { event: HomeUiEvent -> eventRouter.dispatch(id, event) }
            },
        )
    }
}
