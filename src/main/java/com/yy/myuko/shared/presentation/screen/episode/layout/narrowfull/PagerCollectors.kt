package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.runtime.State
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

/** Hands each scroll start/stop to the latest callback. */
internal fun pagerScrollCollector(
    latestOnPagerScrollChanged: State<(Boolean) -> Unit>,
): FlowCollector<Boolean> = FlowCollector { scrolling -> latestOnPagerScrollChanged.value(scrolling) }

/**
 * The episodes whose pages show for a (page, offset fraction) pair: the current page, plus the
 * neighbour the offset leans to while it is off rest. Reports their names and the offset.
 */
internal fun pagerVisiblePagesCollector(
    episodes: List<EpisodeUiItem>,
    latestOnPagerVisiblePagesChanged: State<(Set<String>, Float) -> Unit>,
): FlowCollector<Pair<Int, Float>> = FlowCollector { (page, offset) ->
    latestOnPagerVisiblePagesChanged.value(visiblePageNames(episodes, page, offset), offset)
}

internal fun visiblePageNames(episodes: List<EpisodeUiItem>, page: Int, offset: Float): Set<String> {
    val pages = buildList {
        add(page)
        if (abs(offset) > 0.0001f) add(if (offset > 0f) page + 1 else page - 1)
    }
    return pages.mapNotNull { episodes.getOrNull(it)?.episodeName }.toSet()
}
