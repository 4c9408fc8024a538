/*
 * Watches the pager's current page and offset fraction, and hands each changed pair to the
 * collector from pagerVisiblePagesCollector along with the episode list.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem

internal suspend fun observePagerVisiblePages(
    pagerState: PagerState,
    episodes: List<EpisodeUiItem>,
    latestOnPagerVisiblePagesChanged: State<(Set<String>, Float) -> Unit>,
) {
    snapshotFlow {
        // Both values are read in one block, so a change to either one emits a new pair.
        pagerState.currentPage to pagerState.currentPageOffsetFraction
    }.collect(pagerVisiblePagesCollector(episodes, latestOnPagerVisiblePagesChanged))
}
