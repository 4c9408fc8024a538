/*
 * Holds the Compose state for a tabbed episode pager and the helpers that drive it.
 * rememberEpisodeContentState bundles the pager, scroll and list states with a mutable list of
 * visible tabs, and that list's size sets the page count. scrollToRecommendations works on this
 * bundle, first paging and then scrolling the detail content.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import com.yy.myuko.shared.presentation.screen.episode.EpisodeTab
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

@Composable
internal fun rememberEpisodeContentState(): EpisodeContentState {
    val visibleTabs = remember { mutableStateOf(EpisodeTab.entries.toList()) }
    val pagerState =
        rememberPagerState(
            pageCount = { visibleTabs.value.size },
        )
    val detailScrollState = rememberScrollState()
    val playingSourceGroupListState = rememberLazyListState()
    val settingsListState = rememberLazyListState()
    return remember(pagerState, detailScrollState, playingSourceGroupListState, settingsListState) {
        EpisodeContentState(
            pagerState,
            detailScrollState,
            playingSourceGroupListState,
            settingsListState,
            visibleTabs,
        )
    }
}

// Switches to the detail page, waits for the recommendations position to be known,
// then keeps following it until the stabilize timeout runs out.
internal suspend fun scrollToRecommendations(
    state: EpisodeContentState,
    resolveTimeoutMillis: Long = 2_000,
    stabilizeTimeoutMillis: Long = 1_500,
): Boolean {
    // If Detail is not among the visible tabs, indexOf returns -1, which is coerced to page 0.
    val detailPage = state.visibleTabs.value.indexOf(EpisodeTab.Detail).coerceAtLeast(0)
    if (state.pagerState.currentPage != detailPage) {
        state.pagerState.scrollToPage(detailPage)
    }

    withTimeoutOrNull(resolveTimeoutMillis) {
        snapshotFlow { state.recommendationsTopPx }
            .filterNotNull()
            .first()
    } ?: return false

    // collect never finishes on its own, so only this timeout ends the following phase; its null
    // result is ignored and the function still returns true.
    withTimeoutOrNull(stabilizeTimeoutMillis) {
        snapshotFlow { state.recommendationsTopPx }
            .filterNotNull()
            .collect { topPx ->
                state.detailScrollState.scrollTo(maxOf(0, topPx))
            }
    }

    return true
}

internal fun visibleEpisodeTabs(showSourceSettings: Boolean): List<EpisodeTab> =
    if (showSourceSettings) {
        EpisodeTab.entries.toList()
    } else {
        listOf(EpisodeTab.Detail)
    }

// Precompose one extra page only when the target page is right next to the current one.
internal fun commentsPrecomposeBeyondCount(
    enabled: Boolean,
    currentPage: Int,
    targetPage: Int,
): Int {
    if (!enabled || targetPage < 0) return 0

    val pageDistance = kotlin.math.abs(targetPage - currentPage)
    // For example, current 2 and target 3 gives 1; target 4 or 2 gives 0.
    return if (pageDistance == 1) 1 else 0
}
