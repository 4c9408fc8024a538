package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent

/**
 * Component events of the rank pager.
 */
sealed interface RankPagerEvent : ComponentEvent {

    /**
     * The user settled on page [page]. The page is stored as given, with no check against the
     * pager's page count or for negatives. Two events for the same page are equal, so any
     * equality-based deduplication would merge a repeated selection of one page.
     */
    data class PageChanged(val page: Int) : RankPagerEvent
}
