package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.yy.myuko.shared.presentation.screen.episode.EpisodeTab

/** Whether the recommendation grid of an episode page has armed its first arrival, and been shown. */
class RecommendationsFirstArrival {
    var armed: Boolean = false
    var gridShown: Boolean = false
}

/** The scroll and page positions of the episode page's tabs, kept across layout changes. */
@Stable
class EpisodeContentState(
    val pagerState: PagerState,
    val detailScrollState: ScrollState,
    val playingSourceGroupListState: LazyListState,
    val settingsListState: LazyListState,
    val visibleTabs: MutableState<List<EpisodeTab>>,
) {
    val commentsListState: LazyListState = LazyListState()
    val reviewsListState: LazyListState = LazyListState()
    val recommendationsFirstArrival: RecommendationsFirstArrival = RecommendationsFirstArrival()

    /** Top of the recommendations in the detail page, px; null until laid out. */
    var recommendationsTopPx: Int? by mutableStateOf(null)
}
