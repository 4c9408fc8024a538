/*
 * Registers a ranking tab strip with the dynamic layout under the RankTabs type. During
 * composition it reads two MutableStateFlow bindings from LocalBindsValue, one for the selected
 * index and one for the tab items. It collects both as Compose state and passes them to the
 * RankTabs composable. A click is sent through LocalEventRouter under this node's id.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentTypeAny
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import kotlinx.coroutines.flow.MutableStateFlow

// Type under which this component is referenced in the layout json
val ComponentTypes.RankTabs: ComponentType by componentTypeAny()

fun ComponentRegistry.RankTabs() {
    // The descriptor lists RankTabsEvent as the only event class this leaf component declares.
    val component: DynamicComponent<ComponentProperties> =
        buildDynamicComponent<ComponentProperties>(
            type = ComponentTypes.RankTabs,
            category = ComponentCategory.Leaf,
            descriptor =
                ComponentDescriptor(
                    name = "RankTabs",
                    group = ComponentGroup.Other,
                    category = ComponentCategory.Leaf,
                    events = listOf(RankTabsEvent::class)
                )
        ) {
            val eventRouter: EventRouter = LocalEventRouter.current
            // A node without an id falls back to an empty string as its dispatch target.
            val componentNodeId: String = LocalComponentNode.current.id ?: ""

            // 2. Read the selected tab index bound under "rankTabsIndex"
            val indexBinds: BindsValue = LocalBindsValue.current
            // The remember key is constant, so the map lookup runs once and the same flow is
            // reused on recomposition. A missing key fails composition through error, and a value
            // that is not a MutableStateFlow throws ClassCastException.
            val selectedTabIndexFlow: MutableStateFlow<*> =
                remember("rankTabsIndex") {
                    indexBinds.valueStates["rankTabsIndex"] as MutableStateFlow<*>?
                } ?: error("No value found for key: rankTabsIndex")
            // Each emission of the flow updates this state and recomposes whatever reads it.
            val selectedTabIndexState: State<Any?> = selectedTabIndexFlow.collectAsState()
            val selectedTabIndex: Int =
                remember("rankTabsIndex") {
                    // If the flow emits 2, selectedTabIndex becomes 2. If it emits null, the !!
                    // throws during composition.
                    derivedStateOf { selectedTabIndexState.value as Int? }
                }.value!!
            // 3. Read the tab items list bound under "rankTabsItems"
            val itemsBinds: BindsValue = LocalBindsValue.current
            // This uses the same lookup-once pattern as the index, and a missing key fails
            // composition the same way.
            val tabItemsFlow: MutableStateFlow<*> =
                remember("rankTabsItems") {
                    itemsBinds.valueStates["rankTabsItems"] as MutableStateFlow<*>?
                } ?: error("No value found for key: rankTabsItems")
            val tabItemsState: State<Any?> = tabItemsFlow.collectAsState()
            // The cast checks only that the value is a List, so a wrong element type fails later,
            // where an item is used.
            @Suppress("UNCHECKED_CAST")
            val tabItems: List<RankTabsUiItem> =
                remember("rankTabsItems") {
                    derivedStateOf { tabItemsState.value as List<RankTabsUiItem>? }
                }.value!!
            // 4. Define the callback function that triggers the Event Router
            val handleTabClick: (RankTabsEvent) -> Unit =
                remember(eventRouter, componentNodeId) {
                    { event: RankTabsEvent -> eventRouter.dispatch(componentNodeId, event) }
                }
            // 5. Render the UI
            RankTabs(
                selectedIndex = selectedTabIndex,
                items = tabItems,
                onEvent = handleTabClick
            )
        }

    +component

}
