/*
 * Registers a dynamic-layout leaf component that reads three bound values from the surrounding
 * binds and passes them to the RankList composable. List-level RankListEvents are dispatched to
 * the enclosing event router under this node's id. Each cell renders the item children with its
 * film bound under "film". Each cell also gets its own event router, whose FilmItemEvents are
 * passed on to the list's item callback. All three keys must exist in valueStates before
 * composition, or the component throws.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.RenderChildren
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.widget.film.FilmItemEvent
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Type key that buildDynamicComponent receives below as this component's type.
 */
val ComponentTypes.RankList: ComponentType
by componentType()

/**
 * Adds the RankList component to the receiver registry; item supplies the children that
 * RenderChildren draws inside every cell.
 */
fun ComponentRegistry.RankList(
    item: ComponentRegistry.() -> Unit
) {
    +buildDynamicComponent<ComponentProperties>(
        ComponentTypes.RankList,
        ComponentCategory.Leaf,
        ComponentDescriptor(
            name = "RankList",
            group = ComponentGroup.Other,
            category = ComponentCategory.Leaf,
            events = listOf(RankListEvent::class)
        ),
    ) {
        val router = LocalEventRouter.current
        // A node with a null id falls back to an empty id for dispatching.
        val id = LocalComponentNode.current.id ?: ""

        // Bound values are looked up by key; a missing key is an error
        val currentCategoryIdBinds = LocalBindsValue.current
        // The lookup is remembered under a constant key, while collectAsState recomposes on each
        // value the flow emits.
        val currentCategoryIdFlow = remember("currentCategoryId") {
            currentCategoryIdBinds.valueStates["currentCategoryId"] as MutableStateFlow<*>?
        } ?: error("No value found for key: currentCategoryId")
        val currentCategoryIdState = currentCategoryIdFlow.collectAsState()
        // derivedStateOf casts the collected value, and the !! throws if the bound category id is
        // null.
        val currentCategoryId = remember("currentCategoryId") {
            derivedStateOf { currentCategoryIdState.value as String? }
        }.value!!

        val categoryContentBinds = LocalBindsValue.current
        val categoryContentFlow = remember("categoryContent") {
            categoryContentBinds.valueStates["categoryContent"] as MutableStateFlow<*>?
        } ?: error("No value found for key: categoryContent")
        val categoryContentState = categoryContentFlow.collectAsState()
        // Unlike the other two values, categoryContent may be null and is passed on as it is.
        val categoryContent = remember("categoryContent") {
            derivedStateOf { categoryContentState.value as CategoryContentUiModel? }
        }.value

        val rankItemsBinds = LocalBindsValue.current
        val rankItemsFlow = remember("rankItems") {
            rankItemsBinds.valueStates["rankItems"] as MutableStateFlow<*>?
        } ?: error("No value found for key: rankItems")
        val rankItemsState = rankItemsFlow.collectAsState()
        // The cast cannot check the element type at runtime, and a null list throws on !!.
        val rankItems = remember("rankItems") {
            derivedStateOf { rankItemsState.value as List<FilmUiModel>? }
        }.value!!

        // The cell lambda ignores its first argument; the last argument is the list-level event
        // callback.
        RankList(
            currentCategoryId,
            categoryContent,
            rankItems,
            { _, film, onItemEvent ->
                // Each cell renders the item node with its film bound under "film"; the film card's
                // events come back through a router of the cell's own to the list's callback.
                val parentBinds = LocalBindsValue.current
                // Combining the parent binds with a fresh BindsValue, rebuilt only when
                // parentBinds changes, gives each cell its own binds object.
                val binds = remember(parentBinds) { parentBinds + BindsValue() }
                // Set on every recomposition, so the cell always renders its current film.
                binds.set("film", film)
                // Remembered without keys, so the router lives as long as the cell does.
                val itemRouter = remember { EventRouter() }
                // Lets the long-running collector below call the latest callback without
                // restarting.
                val currentOnItemEvent by rememberUpdatedState(onItemEvent)
                // Keyed on the router, so collection starts once and stops when the cell leaves
                // composition; events of other types are dropped.
                LaunchedEffect(itemRouter) {
                    itemRouter.collectAll().collect { event -> if (event is FilmItemEvent) currentOnItemEvent(event) }
                }
                // Children read their binds and router from these locals, so their events go to
                // itemRouter instead of the list's router.
                CompositionLocalProvider(LocalBindsValue provides binds, LocalEventRouter provides itemRouter) {
                    RenderChildren(item)
                }
            },
            remember<(RankListEvent) -> Unit>(router, id) {
                { event: RankListEvent -> router.dispatch(id, event) }
            },
        )
    }
}
