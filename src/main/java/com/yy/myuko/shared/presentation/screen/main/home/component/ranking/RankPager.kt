/*
 * Shows a row of ranking tabs above a horizontal pager, with one page per RankPagerUiItem, and
 * keeps both in step through one shared pager state. Tab clicks are forwarded to the caller and
 * then move the pager. Every resulting page change, whether from a swipe or a tab, is reported
 * back as PageChanged.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun RankPager(
    initialPage: Int,
    pages: List<RankPagerUiItem>?,
    tabs: @Composable (
        Int, List<RankTabsUiItem>, (RankTabsEvent) -> Unit
    ) -> Unit,
    item: @Composable (List<FilmUiModel>) -> Unit,
    onTabsEvent: (RankTabsEvent) -> Unit,
    onPagerEvent: (RankPagerEvent) -> Unit,
) {
    // When pages is null, nothing is drawn, and no pager state or effect is created.
    pages?.let {
        val coroutineScope = rememberCoroutineScope()
        // The state is remembered, so initialPage only matters on first composition. The page
        // count is read from pages.size, which bounds the page indices given to the pager below.
        val pagerState = rememberPagerState(
            initialPage = initialPage,
        ) { pages.size }
        // Report every page change to the caller
        LaunchedEffect(Unit) {
            // snapshotFlow emits the starting page once and then only when currentPage changes to
            // a new value. The caller therefore also gets an event for the initial page.
            snapshotFlow { pagerState.currentPage }
                .collect { page -> onPagerEvent(RankPagerEvent.PageChanged(page)) }
        }
        Column(
            Modifier,
            Arrangement.Top,
            Alignment.Start
        ) {
            // Tabs are mapped from pages in order, so tab index i matches page i, and the selected
            // index is the pager's current page.
            tabs(
                pagerState.currentPage,
                pages.map { page -> page.toRankTabsItem() },
            ) { event ->
                if (event is RankTabsEvent.ItemClicked) {
                    // Only ItemClicked events are passed on and drive the pager; any other tab
                    // event is dropped here.
                    onTabsEvent(event)
                    // The click callback is not a coroutine, so the move is launched in the
                    // composition-bound scope and is cancelled if this leaves composition.
                    coroutineScope.launch {
                        pagerState.animateToTab(event)
                    }
                }
            }
            Spacer(Modifier.height(MyukoTheme.paddings.large))
            HorizontalPager(
                state = pagerState
            ) { page ->
                item(pages[page].rankItems)
            }
        }
    }
}

/** The tab a page shows: its label. */
private fun RankPagerUiItem.toRankTabsItem(): RankTabsUiItem = RankTabsUiItem(text)

/** Moves the pager to the clicked tab's page. */
@OptIn(ExperimentalFoundationApi::class)
private suspend fun PagerState.animateToTab(event: RankTabsEvent.ItemClicked) {
    animateScrollToPage(event.index)
}
