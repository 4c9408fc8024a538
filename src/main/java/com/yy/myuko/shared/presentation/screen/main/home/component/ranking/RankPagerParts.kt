/*
 * The slots RankPagerRender hands to RankPager: the tabs node and the item node of the pager's
 * properties, each rendered with the values its component reads bound under its keys, and the
 * handlers that pass the pager's tab and page events on to the event router.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/** Values of the enclosing layout, with a layer of this slot's own values over them. */
@Composable
private fun rememberSlotBinds(): BindsValue {
    val parent = LocalBindsValue.current
    return remember(parent) { parent + BindsValue() }
}

/**
 * The tabs slot: renders the pager's tabs node with the selected index and the tab items bound
 * under "rankTabsIndex" and "rankTabsItems". The tabs send their events to a router of their
 * own, and each tab event goes to the pager's callback.
 */
internal fun RankPagerTabsContent(
    owner: RankPagerComponent,
    tabs: ComponentRegistry.() -> Unit,
): @Composable (Int, List<RankTabsUiItem>, (RankTabsEvent) -> Unit) -> Unit = { selectedIndex, items, onEvent ->
    val node = (owner.properties as RankPagerProperties).tabs
    val binds = rememberSlotBinds()
    binds.set("rankTabsIndex", selectedIndex)
    binds.set("rankTabsItems", items)
    val router = remember { EventRouter() }
    val currentOnEvent by rememberUpdatedState(onEvent)
    LaunchedEffect(router) {
        router.collectAll().collect { event ->
            if (event is RankTabsEvent) currentOnEvent(event)
        }
    }
    CompositionLocalProvider(LocalBindsValue provides binds, LocalEventRouter provides router) {
        owner.RenderChild(node, tabs)
    }
}

/** The page slot: renders the pager's item node with the page's films bound under "rankItems". */
internal fun RankPagerItemContent(
    owner: RankPagerComponent,
    item: ComponentRegistry.() -> Unit,
): @Composable (List<FilmUiModel>) -> Unit = { films ->
    val node = (owner.properties as RankPagerProperties).item
    val binds = rememberSlotBinds()
    binds.set("rankItems", films)
    CompositionLocalProvider(LocalBindsValue provides binds) {
        owner.RenderChild(node, item)
    }
}

/** Sends the pager's tab events to [router] from the pager node [parentId]. */
internal class RankPagerTabEventHandler(
    private val router: EventRouter,
    private val parentId: String,
) : (RankTabsEvent) -> Unit {
    override fun invoke(event: RankTabsEvent) {
        router.dispatch(parentId, event)
    }
}

/** Sends the pager's page changes to [router] from the pager node [parentId]. */
internal class RankPagerPageEventHandler(
    private val router: EventRouter,
    private val parentId: String,
) : (RankPagerEvent) -> Unit {
    override fun invoke(event: RankPagerEvent) {
        router.dispatch(parentId, event)
    }
}
