/*
 * Composes a RankPager from the node's bound values. It reads the "rankPagerItems" value state
 * from LocalBindsValue, collects it as Compose state and casts it to a nullable list of pages. It
 * then builds tab and item content from the owning component and sends tab and pager events
 * through the event router under this node's id.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

class RankPagerRender(
    private val owner: RankPagerComponent,
    private val initialPage: Int,
    private val tabs: ComponentRegistry.() -> Unit,
    private val item: ComponentRegistry.() -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val eventRouter = LocalEventRouter.current
        val parentId = LocalComponentNode.current.id.orEmpty()
        val valuesId = "rankPagerItems"
        val bindsValue = LocalBindsValue.current
        // The key is constant, so the lookup runs once while this call stays in composition. A
        // missing entry fails at once with an error that names the key.
        val state = remember(valuesId) { bindsValue.valueStates[valuesId] }
            ?: error("No value found for key: $valuesId")
        val itemsState = state.collectAsState()
        val pages: List<RankPagerUiItem>? by remember(valuesId) {
            // The cast is unchecked, and a null value passes through as null pages.
            derivedStateOf { itemsState.value as List<RankPagerUiItem>? }
        }
        RankPager(
            initialPage = initialPage,
            pages = pages,
            tabs = RankPagerTabsContent(owner, tabs),
            item = RankPagerItemContent(owner, item),
            onTabsEvent = remember(eventRouter, parentId) { RankPagerTabEventHandler(eventRouter, parentId) },
            onPagerEvent = remember(eventRouter, parentId) { RankPagerPageEventHandler(eventRouter, parentId) },
        )
    }
}
