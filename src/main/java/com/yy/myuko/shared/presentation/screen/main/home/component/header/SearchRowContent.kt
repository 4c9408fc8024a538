/*
 * Renders the search row for a SearchRowRenderer. On each composition, invoke reads the event
 * router, node and bound values from composition locals, and takes the row's settings from the
 * renderer's properties. It also subscribes to the "currentCategoryId" bound flow. The icon and
 * tailer slots render the properties' child nodes through the renderer with their own
 * registrations. Clicks go through a handler that dispatches events under the node id, and
 * everything is passed to the SearchRow composable.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import kotlinx.coroutines.flow.MutableStateFlow

class SearchRowContent(
    private val outer: SearchRowRenderer,
    private val icon: ComponentRegistry.() -> Unit,
    private val tailer: ComponentRegistry.() -> Unit
) {

    @Composable
    operator fun invoke() {
        val component = outer
        val eventRouter = LocalEventRouter.current
        val componentNode = LocalComponentNode.current
        // A node without an id still renders, and its events are dispatched under an empty id.
        val componentId = componentNode.id ?: ""
        val icon: @Composable () -> Unit = SearchRowSlotIcon(component, icon)
        val bgColor: Color = component.properties.searchBgColor
        val borderColor: Color? = component.properties.searchBorderColor
        val borderWidth: Int = component.properties.searchBorderWidth
        val hint: String = component.properties.hint
        val showTailerIn: List<String> = component.properties.showTailerIn
        val bindValueProvider = LocalBindsValue.current
        // 绑定值缺失时直接报错
        val currentCategoryIdFlow = remember("currentCategoryId") {
            // The lookup is remembered under a constant key, so it runs on first composition only.
            // A missing key caches null and hits the error on every composition, and a value that
            // is not a MutableStateFlow throws a ClassCastException.
            bindValueProvider.valueStates["currentCategoryId"] as MutableStateFlow<*>?
        } ?: error("No value found for key: currentCategoryId")
        val bindValue_currentCategoryId by currentCategoryIdFlow.collectAsState()
        // Null until the categories have loaded; the row then shows no tailer tab match.
        val currentCategoryId: String? by remember("currentCategoryId") { derivedStateOf { bindValue_currentCategoryId as String? } }
        val tailer = SearchRowSlotTailer(component, tailer)
        // Remembered per router and id, so SearchRow gets the same handler instance until either
        // changes.
        val searchRowClickHandler = remember(eventRouter, componentId) { SearchRowClickHandler(eventRouter, componentId) }
        SearchRow(
            icon,
            bgColor,
            borderColor,
            borderWidth,
            hint,
            showTailerIn,
            currentCategoryId,
            tailer,
            searchRowClickHandler
        )
    }
}

/** The icon slot: the node's icon child, rendered with the slot's registrations. */
internal fun SearchRowSlotIcon(
    component: SearchRowRenderer,
    icon: ComponentRegistry.() -> Unit,
): @Composable () -> Unit = { component.RenderChild(component.properties.icon, icon) }

/** The tailer slot: the node's tailer child, rendered with the slot's registrations. */
internal fun SearchRowSlotTailer(
    component: SearchRowRenderer,
    tailer: ComponentRegistry.() -> Unit,
): @Composable () -> Unit = { component.RenderChild(component.properties.tailer, tailer) }

/** Sends the row's events through [router] under the node id [componentId]. */
internal class SearchRowClickHandler(
    private val router: EventRouter,
    private val componentId: String,
) : (HomeUiEvent) -> Unit {
    override fun invoke(event: HomeUiEvent) {
        router.dispatch(componentId, event)
    }
}
