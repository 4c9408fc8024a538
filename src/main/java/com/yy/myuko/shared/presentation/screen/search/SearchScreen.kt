/*
 * Search page composable that owns a SearchViewModel and turns its state into one of two layouts.
 * In the search state it shows suggestions, or history plus hot search; in the result state it
 * shows paged results. Every user action is first sent to the view model and then reported to the
 * caller, and back steps from results to search before leaving. A keyword passed in by the route
 * is searched once on first open.
 */
package com.yy.myuko.shared.presentation.screen.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.shared.presentation.navigation.EpisodeCardPreview
import com.yy.myuko.shared.presentation.navigation.EpisodePlayEntry
import com.yy.myuko.shared.presentation.screen.search.component.SearchBar
import com.yy.myuko.shared.presentation.screen.search.component.SearchHistory
import com.yy.myuko.shared.presentation.screen.search.component.calculateResultColumns
import com.yy.myuko.shared.presentation.screen.search.component.searchResultContent
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/**
 * 搜索页：顶部搜索栏；搜索态显示联想词，或搜索历史与热搜；结果态显示分页结果。
 *
 * 每个用户动作先交给 [SearchViewModel]，再通知调用方（[onQueryChange]、[onClear]、[onSearch]）；
 * 点结果或热搜影片经 [onItemClick] 打开播放页。从结果页返回先回到搜索态，搜索态返回才 [onBack]。
 */
@Composable
fun SearchScreen(
    transitionKey: String?,
    onBack: () -> Unit,
    onQueryChange: (String) -> Unit,
    onClear: () -> Unit,
    onSearch: (String) -> Unit,
    onItemClick: (videoId: String, preview: EpisodeCardPreview, entry: EpisodePlayEntry) -> Unit,
    onFeedback: () -> Unit = {},
    onVipPromotionClick: () -> Unit = {},
    onDownload: (SearchResultUiItem) -> Unit = {},
    keyword: String? = null,
) {
    // The factory runs only when the owner has no SearchViewModel yet, so the model and its state
    // outlive recomposition; the model is invoked directly with actions.
    val viewModel: SearchViewModel = viewModel { SearchViewModel() }
    val state by viewModel.stateCollectAsStateWithLifecycle()
    val requester = remember { FocusRequester() }
    // A plain val lets the lambdas below smart-cast the sealed state, and each lambda sees the
    // state of the composition that built it.
    val current = state
    val back: () -> Unit = {
        when {
            // Leaving results keeps the typed text in the box.
            current is SearchUiState.Result -> viewModel(SearchAction.BackToSearch(current.searchText))
            // Back from a search entered from a result page returns to that result page; only a
            // plain search state leaves the screen.
            current is SearchUiState.Search && current.sourceResult != null -> viewModel(SearchAction.BackToResult)
            else -> onBack()
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorPage)
            .windowInsetsPadding(MyukoWindowInsets.statusBars)
            .testTag("search-screen"),
    ) {
        // The bar shows the state's text, with the default keyword as the placeholder that an
        // empty search falls back to.
        SearchScreenWidgets.SearchBar(
            sharedKey = transitionKey,
            value = current.searchText,
            key = current.searchTextVersion,
            placeholder = current.defaultKeyword,
            requester = requester,
            onValueChange = { text ->
                viewModel(if (current is SearchUiState.Result) SearchAction.EditSearch(text) else SearchAction.UpdateSearchText(text))
                onQueryChange(text)
            },
            onSearch = { text ->
                // An empty box searches the suggested default keyword.
                val keyword = text.ifBlank { current.defaultKeyword }
                if (keyword.isNotBlank()) {
                    // The view model is told first and the caller second, the same order as the
                    // other bar callbacks.
                    viewModel(SearchAction.Search(keyword))
                    onSearch(keyword)
                }
            },
            onClear = {
                viewModel(SearchAction.UpdateSearchText(""))
                onClear()
            },
            onBack = back,
        )
        // The two branches cover the sealed state; suggestions and history belong only to Search,
        // paging only to Result.
        when (current) {
            is SearchUiState.Search -> SearchHome(
                state = current,
                onAction = { viewModel(it) },
                onFilmClick = { film ->
                    onItemClick(film.id, EpisodeCardPreview(coverUrl = film.coverUrl.ifBlank { null }, title = film.title.ifBlank { null }), EpisodePlayEntry.Passive)
                },
            )
            is SearchUiState.Result -> SearchResults(
                state = current,
                onAction = { viewModel(it) },
                onPlay = onItemClick,
                onFeedback = onFeedback,
                onVipPromotionClick = onVipPromotionClick,
                onDownload = onDownload,
            )
        }
    }
    // Focus the box when the screen opens in the search state, so typing can start at once.
    LaunchedEffect(Unit) {
        // requestFocus throws when the requester is not yet attached to a focusable; runCatching
        // drops that case, and the focus is then not set.
        if (state is SearchUiState.Search) runCatching { requester.requestFocus() }
    }
    // A keyword the route brings is searched once, when the page first opens.
    var keywordSearched by rememberSaveable { mutableStateOf(false) }
    // The flag survives recreation through rememberSaveable, so rotation does not search again; a
    // different keyword arriving later is also not searched, since the flag is already set.
    LaunchedEffect(keyword) {
        if (keyword != null && !keywordSearched) {
            keywordSearched = true
            viewModel(SearchAction.Search(keyword))
        }
    }
}

/**
 * Shows either the suggestion list or the history and hot-search list, never both.
 */
@Composable
private fun SearchHome(
    state: SearchUiState.Search,
    onAction: (SearchAction) -> Unit,
    onFilmClick: (FilmUiModel) -> Unit,
) {
    // Suggestions take the page while the box holds text they were fetched for.
    if (state.searchText.isNotBlank() && state.suggestions.isNotEmpty()) {
        // Keys combine index and title, so two suggestions with the same title still get distinct
        // keys.
        LazyColumn(modifier = Modifier.fillMaxSize().testTag("search-suggestions")) {
            itemsIndexed(state.suggestions, key = { index, item -> "$index:${item.title}" }) { _, item ->
                SuggestionRow(item) { onAction(SearchAction.SelectKeyword(item.title, fillText = item.title)) }
            }
        }
        // Returning here keeps history and hot search off the page while suggestions show.
        return
    }
    // History comes first, then the hot title, then at most one of films, failure or loading; a
    // Loaded state with no films shows only the title.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item(key = "history") {
            SearchScreenWidgets.SearchHistory(
                keywords = state.searchHistory,
                onClick = { onAction(SearchAction.SelectKeyword(it, fillText = it)) },
                onDelete = { onAction(SearchAction.RemoveHistory(it)) },
                onClear = { onAction(SearchAction.ClearAllHistory) },
                expanded = state.isHistoryExpanded,
                onExpandedChange = { onAction(SearchAction.SetHistoryExpanded(it)) },
            )
        }
        // A blank configured title falls back to the built-in label.
        item(key = "hot_title") {
            Text(
                text = state.hotSearchTitle.ifBlank { "热门搜索" },
                style = MyukoTheme.typography.titleMedium,
                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                modifier = Modifier.padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large),
            )
        }
        when {
            // Films win over the load state, so films already shown stay visible even after a
            // failed refresh.
            state.recommendFilms.isNotEmpty() ->
                itemsIndexed(state.recommendFilms, key = { index, film -> "hot:$index:${film.id}" }) { index, film ->
                    HotSearchRow(index + 1, film) { onFilmClick(film) }
                }
            // Tapping sends RetryHotSearch; this row shows only when there are no films.
            state.hotSearchLoadState == HotSearchLoadState.Failed -> item(key = "hot_failed") {
                Text(
                    text = "加载失败，点击重试",
                    style = MyukoTheme.typography.bodyMedium,
                    color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onAction(SearchAction.RetryHotSearch) }
                        .padding(MyukoTheme.paddings.huge),
                )
            }
            state.hotSearchLoadState == HotSearchLoadState.Loading -> item(key = "hot_loading") {
                Box(Modifier.fillMaxWidth().padding(MyukoTheme.paddings.huge), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

@Composable
private fun SuggestionRow(item: SuggestUiItem, onClick: () -> Unit) {
    // The title's weight with fill = false lets it shrink and ellipsize so the tags after it stay
    // visible.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = item.title,
            style = MyukoTheme.typography.bodyMedium,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        item.tags.forEach { tag ->
            Text(text = tag, style = MyukoTheme.typography.labelMedium, color = MyukoTheme.colorScheme.textAndIconColorSecondary)
        }
    }
}

@Composable
private fun HotSearchRow(rank: Int, film: FilmUiModel, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ranks 1 to 3 use the brand color; the fixed 28 dp width lines up the titles of all rows.
        Text(
            text = rank.toString(),
            style = MyukoTheme.typography.titleMedium,
            color = if (rank <= 3) MyukoTheme.colorScheme.brandColor else MyukoTheme.colorScheme.textAndIconColorSecondary,
            modifier = Modifier.width(28.dp),
        )
        Text(
            text = film.title,
            style = MyukoTheme.typography.bodyMedium,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun SearchResults(
    state: SearchUiState.Result,
    onAction: (SearchAction) -> Unit,
    onPlay: (String, EpisodeCardPreview, EpisodePlayEntry) -> Unit,
    onFeedback: () -> Unit,
    onVipPromotionClick: () -> Unit,
    onDownload: (SearchResultUiItem) -> Unit,
) {
    // Kept across state changes, so the scroll position stays when a new page arrives.
    val listState = rememberLazyListState()
    // A new state instance restarts the observer, so it always reads the latest paging flags.
    LaunchedEffect(listState, state) {
        // A new state instance restarts the observer, so its collector sees the latest paging
        // flags.
        SearchResultScrollObserver(listState, state, onAction).observe()
    }
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // maxWidth.value is in dp, so the column count follows the available width in dp.
        val columns = calculateResultColumns(maxWidth.value.toInt())
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize().testTag("search-results")) {
            // Both retry after a failed page and the list's own load-more request send the same
            // LoadMore action.
            searchResultContent(
                result = state.uiModel,
                currentKeyword = state.currentKeyword,
                columns = columns,
                isLoadingMore = state.isLoadingMore,
                hasLoadMoreError = state.loadMoreFailed,
                onRetry = { onAction(SearchAction.LoadMore) },
                onFeedback = onFeedback,
                onVipPromotionClick = onVipPromotionClick,
                onPlay = onPlay,
                onDownload = onDownload,
                onLoadMore = { onAction(SearchAction.LoadMore) },
            )
        }
    }
}
