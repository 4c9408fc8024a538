/*
 * Renders a horizontally scrolling row of ranked films inside a dynamic-layout node and reports
 * clicks on them. RankList builds a key from the category and the node, uses it to get saved
 * scroll state from the saver state manager, and then lays out each film through
 * RankListItemContent. RankListItemContent wraps the caller's item slot, turns its Clicked events
 * into RankListEvent.ItemClicked and ignores every other film event.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import com.yy.myuko.core.ui.foundation.state.LocalSaverStateManager
import com.yy.myuko.core.ui.foundation.state.rememberLazyListState
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.shared.presentation.component.HorizontalEdgeConsumer
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.HomeListKeys
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.widget.film.FilmItemEvent
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

@Composable
fun RankList(
    currentCategoryId: String,
    model: CategoryContentUiModel? = null,
    items: List<FilmUiModel>,
    item: @Composable (Int, FilmUiModel, (FilmItemEvent) -> Unit) -> Unit,
    onEvent: (RankListEvent) -> Unit
) {
    // The node id is part of the key, so two RankList nodes on one screen keep separate scroll
    // positions.
    val instanceId = LocalComponentNode.current.id
    // An explicit model's category wins over the current one. For example, a null model,
    // currentCategoryId "c1" and node id "n7" give "RankList-c1-n7".
    val categoryId = model?.categoryId ?: currentCategoryId
    val listKey = "RankList-$categoryId-$instanceId"
    val stateManager = LocalSaverStateManager.current
    // Each category and node pair gets its own saved list state instead of sharing one offset.
    val listState = stateManager.rememberLazyListState(id = listKey)
    LazyRow(
        modifier = Modifier
            .nestedScroll(HorizontalEdgeConsumer),
        state = listState,
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        contentPadding = PaddingValues(horizontal = MyukoTheme.paddings.huge),
    ) {
        // Item keys are computed once per content pass and looked up by index.
        val keys = HomeListKeys.rankFilms(items)
        // Keys are read from the precomputed list by position, so that list needs an entry for
        // every index of items.
        itemsIndexed(
            key = { index, _ -> keys[index] },
            items = items, itemContent = RankListItemContent(items, item, onEvent)
        )
    }
}

/**
 * One cell of the rank list: renders [item] for the film at its index and turns the cell's click
 * into [RankListEvent.ItemClicked] with that index and film.
 */
private fun RankListItemContent(
    items: List<FilmUiModel>,
    item: @Composable (Int, FilmUiModel, (FilmItemEvent) -> Unit) -> Unit,
    onEvent: (RankListEvent) -> Unit,
): @Composable LazyItemScope.(Int, FilmUiModel) -> Unit = { index, film ->
    item(index, film) { event ->
        if (event is FilmItemEvent.Clicked) {
            // The index is looked up in the current list, and the film the cell was composed with
            // is used if that index no longer exists.
            onEvent(RankListEvent.ItemClicked(index, items.getOrNull(index) ?: film))
        }
    }
}
