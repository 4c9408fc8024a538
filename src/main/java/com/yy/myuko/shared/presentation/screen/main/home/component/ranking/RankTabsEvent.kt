/*
 * Declares the events the RankTabs component dispatches. A click carries the tab's index and its
 * item.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent

/**
 * Event emitted when a rank tab is clicked.
 *
 * @param index The index of the clicked tab.
 * @param item The data model of the clicked item.
 */
interface RankTabsEvent : ComponentEvent {
    data class ItemClicked(
        val index: Int,
        val item: RankTabsUiItem,
    ) : RankTabsEvent
}
