/*
 * Feeds each change of the pager's isScrollInProgress flag to the collector from
 * pagerScrollCollector, and suspends until the caller's coroutine is cancelled.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

internal suspend fun observePagerScroll(
    pagerState: PagerState,
    latestOnPagerScrollChanged: State<(Boolean) -> Unit>,
) {
    snapshotFlow { pagerState.isScrollInProgress }
        .collect(pagerScrollCollector(latestOnPagerScrollChanged))
}
