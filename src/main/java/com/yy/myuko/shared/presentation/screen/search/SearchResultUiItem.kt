/*
 * Models search-result display data: SearchResultUiItem holds one entry with every field
 * defaulted, and SearchResultUiModel separates empty, failed and successful searches, the last
 * carrying the item list.
 */
package com.yy.myuko.shared.presentation.screen.search

import com.yy.myuko.shared.domain.video.model.VideoSeries
import com.yy.myuko.shared.presentation.widget.film.FilmBadgeTag

/**
 * Nullable score, quality, badgeTag and series let an absent value differ from a zero or empty
 * one.
 */
data class SearchResultUiItem(
    val id: Long = 0,
    val name: String = "",
    val imageUrl: String = "",
    val tags: List<String> = emptyList(),
    val score: Float? = null,
    val quality: String? = null,
    val vipLevel: Int = 0,
    val director: String = "",
    val actors: String = "",
    val highlightMatch: String = "",
    val episodeStatus: String = "",
    val badgeTag: FilmBadgeTag? = null,
    val series: VideoSeries? = null,
)

/** 搜索结果:无结果、出错,或一页以上的结果。 */
sealed interface SearchResultUiModel {
    data object NoResult : SearchResultUiModel

    data object Error : SearchResultUiModel

    data class Result(val results: List<SearchResultUiItem>) : SearchResultUiModel
}
