/*
 * Holds the search screen's state as one of two immutable variants that share the fields below:
 * Search covers typing, suggestions and hot searches, and Result covers a paged list of videos.
 * Search can carry a Result in sourceResult, and Result keeps the last suggestions with their
 * keyword, so switching variants can carry that data across.
 */
package com.yy.myuko.shared.presentation.screen.search

import androidx.compose.runtime.Immutable
import com.yy.myuko.business.base.domain.PageInfo
import com.yy.myuko.shared.domain.search.model.HotSearchItem
import com.yy.myuko.shared.domain.search.model.Video
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/**
 * Every field declared on the interface is overridden in both variants with the same defaults, so
 * callers can read it without checking which variant is current.
 */
@Immutable
sealed interface SearchUiState {
    val searchText: String
    val searchTextVersion: Int
    val defaultKeyword: String
    val hotSearchTitle: String
    val recommendFilms: List<FilmUiModel>
    val searchHistory: List<String>
    val isHistoryExpanded: Boolean
    /**
     * Both variants start with hot searches in the Loading state.
     */
    val hotSearchLoadState: HotSearchLoadState

    @Immutable
    data class Search(
        override val searchText: String = "",
        override val searchTextVersion: Int = 0,
        override val defaultKeyword: String = "",
        override val hotSearchTitle: String = "",
        override val recommendFilms: List<FilmUiModel> = emptyList(),
        override val searchHistory: List<String> = emptyList(),
        override val isHistoryExpanded: Boolean = false,
        override val hotSearchLoadState: HotSearchLoadState = HotSearchLoadState.Loading,
        val hotSearchItems: List<HotSearchItem> = emptyList(),
        val suggestions: List<SuggestUiItem> = emptyList(),
        val suggestionsKeyword: String? = null,
        val pendingSearchKeyword: String? = null,
        val sourceResult: Result? = null,
    ) : SearchUiState

    /**
     * hasMoreResults needs pageInfo and a pageIndex below its page count, and stays under the
     * 200-result cap: with 5 pages, pageIndex 3 and 120 results it is true, but with 200 results
     * or no pageInfo it is false.
     */
    @Immutable
    data class Result(
        override val searchText: String = "",
        override val searchTextVersion: Int = 0,
        override val defaultKeyword: String = "",
        override val hotSearchTitle: String = "",
        override val recommendFilms: List<FilmUiModel> = emptyList(),
        override val searchHistory: List<String> = emptyList(),
        override val isHistoryExpanded: Boolean = false,
        override val hotSearchLoadState: HotSearchLoadState = HotSearchLoadState.Loading,
        val lastSuggestions: List<SuggestUiItem> = emptyList(),
        val lastSuggestionsKeyword: String? = null,
        val currentKeyword: String = "",
        val searchResults: List<Video> = emptyList(),
        val uiModel: SearchResultUiModel = SearchResultUiModel.NoResult,
        val pageInfo: PageInfo? = null,
        val pageIndex: Int = 1,
        val isLoadingMore: Boolean = false,
        val loadMoreFailed: Boolean = false,
    ) : SearchUiState {
        // More pages are loaded only while fewer than 200 results are held
        val hasMoreResults: Boolean
            get() = searchResults.size < 200 &&
                pageInfo != null && pageIndex < pageInfo.pages

        companion object
    }
}
