/*
 * Drives the search screen as a FlowRedux state machine with two states: Search, where the user
 * types and sees suggestions, history and hot searches, and Result, which shows the paged results
 * for one keyword. UI actions either change the search text or set a pending keyword. In Search, a
 * pending keyword loads page 1 and switches to Result; with no pending keyword, suggestions load
 * for the trimmed text. Hot-search config loads whenever hotSearchLoadState is Loading, from cache
 * first and then from the network. Two atomics let a reconnect policy, started by a network
 * collector in init, trigger a reload and await its outcome.
 */
package com.yy.myuko.shared.presentation.screen.search

import arrow.core.Either
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.core.ui.foundation.widgets.displayServerText
import com.yy.myuko.core.ui.foundation.widgets.displayServerTextOrNull
import com.yy.myuko.core.ui.foundation.widgets.isUrlLikeText
import com.yy.myuko.core.ui.foundation.widgets.toast.GlobalToaster
import com.yy.myuko.core.ui.foundation.widgets.toast.failed
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.search.model.HotSearchItem
import com.yy.myuko.shared.domain.search.model.SearchConfig
import com.yy.myuko.shared.domain.search.model.Video
import com.yy.myuko.shared.domain.search.usecase.AllVideosUseCase
import com.yy.myuko.shared.domain.search.usecase.GetSearchConfigUseCase
import com.yy.myuko.shared.domain.search.usecase.GetSearchSuggestionsUseCase
import com.yy.myuko.shared.domain.search.usecase.SearchHistoryUseCase
import com.yy.myuko.shared.presentation.common.ReconnectRefreshPolicy
import com.yy.myuko.shared.presentation.screen.main.home.mapper.toFilmBadgeTag
import com.yy.myuko.shared.presentation.screen.search.mapper.toFilmUiModel
import com.yy.myuko.shared.presentation.widget.staleBarRefreshFailedTip
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import com.yy.myuko.shared.presentation.widget.film.resolveEpisodeStatusText
import com.yy.myuko.shared.presentation.widget.series.getUpdateText
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * searchTimeoutMillis bounds both the first-page search and the wait in reloadHotSearchAndAwait.
 * It does not bound load-more requests, and suggestions use their own fixed 5000 ms limit.
 * networkDebounceMs is the pause after connectivity returns, and networkBackoffMs is passed to the
 * reconnect policy unchanged.
 */
class SearchViewModel(
    private val searchTimeoutMillis: Long = 10_000L,
    private val networkDebounceMs: Long = 800L,
    private val networkBackoffMs: List<Long> = ReconnectRefreshPolicy.DEFAULT_NETWORK_BACKOFF_MS,
) : StateMachineMviViewModel<SearchUiState, SearchAction, Any>(), KoinComponent {
    private val getSearchConfigUseCase: GetSearchConfigUseCase by inject()
    private val getSuggestionsUseCase: GetSearchSuggestionsUseCase by inject()
    private val allVideosUseCase: AllVideosUseCase by inject()
    private val searchHistoryUseCase: SearchHistoryUseCase by inject()
    /**
     * Set only by RetryHotSearch. It is cleared by ReconnectHotSearch, by a Fresh update, or when
     * a Failed update reads it with getAndSet. If it is still true at a failure and old hot-search
     * films are on screen, the failure shows a toast.
     */
    internal val hotSearchRetryFromStaleBar = atomic(false)
    /**
     * Holds the deferred of the reload started by reloadHotSearchAndAwait. applyHotSearchUpdate
     * takes it out with getAndSet and completes it with true on Fresh or false on Failed, so that
     * path completes each deferred at most once.
     */
    internal val reconnectWaiter = atomic<CompletableDeferred<Boolean>?>(null)
    /**
     * Null when Koin's root scope has no monitor, or when the lookup throws. In that case the init
     * collector returns at once and the policy treats the device as online.
     */
    private val networkMonitor: DownloadNetworkMonitor? by lazy {
        runCatching { getKoin().scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>() }.getOrNull()
    }
    /**
     * Lazy, so backgroundScope and the monitor are read only when the policy is first used. Its
     * lambdas read live state: staleness and whether a hot-search load is running come from
     * state.value. A refresh is reloadHotSearchAndAwait, so the policy gets the result of the load
     * it asked for.
     */
    private val reconnectRefresh: ReconnectRefreshPolicy by lazy {
        ReconnectRefreshPolicy(
            label = "search_hot",
            scope = backgroundScope,
            isOnline = { networkMonitor?.isOnline?.value ?: true },
            isForeground = { true },
            shouldRefresh = { isHotSearchStale(state.value) },
            isRefreshing = { state.value.hotSearchLoadState == HotSearchLoadState.Loading },
            refresh = { reloadHotSearchAndAwait() },
            log = { message -> logger.i { message } },
            backoffRetryMs = networkBackoffMs,
        )
    }

    init {
        // 网络监听：恢复联网 -> debounce -> 刷新
        backgroundScope.launch {
            val monitor = networkMonitor ?: return@launch
            // Starting from the current value means only a change from offline to online triggers
            // a refresh; repeated online values do nothing. Example: the values true, false, true
            // give one refresh, after networkDebounceMs.
            var wasOnline = monitor.isOnline.value
            monitor.isOnline.collect { online ->
                if (!online) {
                    wasOnline = false
                } else if (!wasOnline) {
                    wasOnline = true
                    // The delay runs inside collect, so onNetworkRestored is still called after
                    // the pause even if the connection dropped during it. The offline value is
                    // handled only afterwards.
                    delay(networkDebounceMs)
                    reconnectRefresh.onNetworkRestored()
                }
            }
        }
    }

    /**
     * The first frame is built synchronously from history and the cached config, so hot searches
     * can show before any load runs.
     */
    override val initialize: (FlowReduxStateMachineFactory<SearchUiState, SearchAction>.() -> Unit) =
        { initializeWith { initialSearchState() } }

    override val spec: FlowReduxBuilder<SearchUiState, SearchAction>.() -> Unit = {
        inState<SearchUiState> {
            // Collects while the load state stays Loading. A Cached update keeps it Loading, so
            // the collection lives on to deliver the network result. Fresh sets Loaded and Failed
            // sets Failed, which ends the condition and cancels the flow. Moving back to Loading
            // from Loaded or Failed starts a new collection.
            condition({ it.hotSearchLoadState == HotSearchLoadState.Loading }) {
                collectWhileInState(hotSearchConfigUpdates()) { updateTransform ->
                    applyHotSearchUpdate(updateTransform)
                }
            }
            on<SearchAction.RetryHotSearch>(ExecutionPolicy.CancelPrevious) {
                // Marks this load as a user retry, so a failure while stale films are still on
                // screen shows a toast.
                hotSearchRetryFromStaleBar.value = true
                mutate { updateCommon(hotSearchLoadState = HotSearchLoadState.Loading) }
            }
            on<SearchAction.ReconnectHotSearch>(ExecutionPolicy.CancelPrevious) {
                val current = snapshot
                // A reconnect refresh fails quietly: clearing the flag means the Failed branch
                // shows no toast, and only the waiter learns the result.
                hotSearchRetryFromStaleBar.value = false
                val next = when (current) {
                    is SearchUiState.Search -> current.copy(hotSearchLoadState = HotSearchLoadState.Loading)
                    is SearchUiState.Result -> current.copy(hotSearchLoadState = HotSearchLoadState.Loading)
                }
                mutate { next }
            }

            // 搜索历史监听
            collectWhileInState(searchHistoryUseCase.history) { history ->
                mutate { updateCommon(searchHistory = history) }
            }
            on<SearchAction.UpdateSearchText>(ExecutionPolicy.CancelPrevious) { action ->
                // The bar echoes every write, its own too: an unchanged text keeps a pending search.
                val changed = action.text != snapshot.searchText
                // Only a different text bumps searchTextVersion and clears the pending keyword. In
                // Result state it also switches to Search.
                if (changed) applySearchText(action.text, bumpVersion = changed) else noChange()
            }
            on<SearchAction.FillSearchText>(ExecutionPolicy.CancelPrevious) { action ->
                applySearchText(action.text, bumpVersion = true)
            }
            on<SearchAction.Search>(ExecutionPolicy.CancelPrevious) { action ->
                scheduleSearch(action.keyword, fillText = null)
            }
            on<SearchAction.SelectKeyword>(ExecutionPolicy.CancelPrevious) { action ->
                scheduleSearch(action.keyword, fillText = action.fillText)
            }

            on<SearchAction.ClearAllHistory>(ExecutionPolicy.CancelPrevious) {
                // History is cleared in storage first. The state is then emptied and collapsed at
                // once, rather than relying on the history collector.
                searchHistoryUseCase.clearAll()
                mutate { updateCommon(searchHistory = emptyList(), isHistoryExpanded = false) }
            }
            on<SearchAction.RemoveHistory>(ExecutionPolicy.CancelPrevious) { action ->
                searchHistoryUseCase.removeHistory(action.keyword)
                // State is left as is; the list on screen changes only when the history collector
                // delivers a new list.
                noChange()
            }
            on<SearchAction.SetHistoryExpanded>(ExecutionPolicy.CancelPrevious) { action ->
                mutate { updateCommon(isHistoryExpanded = action.expanded) }
            }

            on<SearchAction.BackToSearch>(ExecutionPolicy.CancelPrevious) { action ->
                val current = snapshot
                // The version grows by one, so the bar treats the text as a new write. In Search
                // state the snapshot is returned unchanged. From Result, the result becomes
                // sourceResult so BackToResult can restore it, and no keyword is pending, so
                // suggestions load instead of a search.
                val nextVersion = current.searchTextVersion + 1
                override {
                    when (current) {
                        is SearchUiState.Search -> current
                        is SearchUiState.Result -> current.toSearch(
                            searchText = action.text,
                            searchTextVersion = nextVersion,
                            pendingSearchKeyword = null,
                            sourceResult = current,
                        )
                    }
                }
            }
            on<SearchAction.EditSearch>(ExecutionPolicy.CancelPrevious) { action ->
                // The echo of the results' own text is no edit: the results stay.
                if (action.text != snapshot.searchText) applySearchText(action.text, bumpVersion = true) else noChange()
            }
            on<SearchAction.BackToResult>(ExecutionPolicy.CancelPrevious) {
                // 回到进入搜索页前的结果页
                val sourceResult = (snapshot as? SearchUiState.Search)?.sourceResult
                // Restores the whole saved Result snapshot as it was when the user left it,
                // including its text, version, pages and hot-search fields. With no saved result,
                // nothing changes.
                if (sourceResult != null) {
                    override { sourceResult }
                } else {
                    noChange()
                }
            }
        }

        inState<SearchUiState.Search> {
            condition({ it.pendingSearchKeyword != null }) {
                // Keyed by the identity of pendingSearchKeyword, so a new keyword cancels a
                // running load and starts another. scheduleSearch returns noChange for an equal
                // pending keyword, so a repeated tap does not restart the load with an equal but
                // new string.
                untilIdentityChanges({ it.pendingSearchKeyword }) {
                    onEnter {
                        loadPendingSearch()
                    }
                }
            }
            condition({ it.pendingSearchKeyword == null }) {
                // Runs while no search is pending and re-enters when the trimmed text changes,
                // which cancels a load still waiting in its 300 ms delay.
                untilIdentityChanges({ it.searchText.trim() }) {
                    onEnter {
                        loadSuggestions()
                    }
                }
            }
        }

        inState<SearchUiState.Result> {
            on<SearchAction.LoadMore>(ExecutionPolicy.CancelPrevious) {
                // A second LoadMore while a page is loading is ignored. Otherwise the flag starts
                // loadMoreResults below and clears any previous failure.
                if (snapshot.isLoadingMore) {
                    noChange()
                } else {
                    mutate { copy(isLoadingMore = true, loadMoreFailed = false) }
                }
            }
            // Entering this condition is what sends the request. loadMoreResults sets the flag
            // back to false on both outcomes, so the next LoadMore can enter again.
            condition({ it.isLoadingMore }) {
                onEnter {
                    loadMoreResults()
                }
            }
        }
    }

    sealed interface HotSearchUpdate {
        data class Cached(val config: SearchConfig) : HotSearchUpdate
        data class Fresh(val config: SearchConfig) : HotSearchUpdate
        data object Failed : HotSearchUpdate
    }

    /**
     * Emits at most two updates: the cached config if there is one, then exactly one of Fresh or
     * Failed from the network call. A failure after a cache hit still emits Failed;
     * applyHotSearchUpdate changes only the load state there, so the cached films stay on screen.
     * Example: a cache hit followed by a network error gives Cached, then Failed.
     */
    private fun hotSearchConfigUpdates(): Flow<HotSearchUpdate> = flow {
        val cached = getSearchConfigUseCase.cached()
        if (cached != null) {
            emit(HotSearchUpdate.Cached(cached))
        }
        getSearchConfigUseCase().fold(
            ifLeft = { failure ->
                if (cached != null) {
                    logger.w { "刷新搜索配置失败，保留上次的热搜并提示可能不是最新: $failure" }
                } else {
                    logger.w { "加载搜索配置失败，热搜区显示失败重试: $failure" }
                }
                emit(HotSearchUpdate.Failed)
            },
            ifRight = { config -> emit(HotSearchUpdate.Fresh(config)) },
        )
    }

    /**
     * Applies each update to the state and settles the reconnect waiter. Cached applies content
     * but stays Loading. Fresh applies content as Loaded and completes the waiter with true.
     * Failed keeps the current content, marks Failed and completes the waiter with false.
     */
    private fun ChangeableState<SearchUiState>.applyHotSearchUpdate(
        update: HotSearchUpdate,
    ): ChangedState<SearchUiState> = when (update) {
        is HotSearchUpdate.Cached -> applySearchConfig(
            config = update.config,
            hotSearchLoadState = HotSearchLoadState.Loading,
        )
        is HotSearchUpdate.Fresh -> {
            // A successful load clears the retry mark, so a later failure not started by the user
            // shows no toast.
            hotSearchRetryFromStaleBar.value = false
            applySearchConfig(
                config = update.config,
                hotSearchLoadState = HotSearchLoadState.Loaded,
            ).also {
                reconnectWaiter.getAndSet(null)?.complete(true)
            }
        }
        HotSearchUpdate.Failed -> {
            // getAndSet clears the flag on every failure, so it never outlives one load. The toast
            // needs both a user retry and films still on screen.
            if (hotSearchRetryFromStaleBar.getAndSet(false) && snapshot.recommendFilms.isNotEmpty()) {
                GlobalToaster.failed(staleBarRefreshFailedTip())
            }
            reconnectWaiter.getAndSet(null)?.complete(false)
            mutate { updateCommon(hotSearchLoadState = HotSearchLoadState.Failed) }.also {
                // Tells the reconnect policy that the hot-search content is stale after a failure.
                reconnectRefresh.onStaleMarked()
            }
        }
    }

    // 触发热搜重连并等待结果，超时或失败返回 false
    private suspend fun reloadHotSearchAndAwait(): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        // A new reload replaces any earlier waiter and completes it with false, so an older caller
        // stops waiting instead of taking this load's result.
        reconnectWaiter.getAndSet(deferred)?.complete(false)
        dispatchAction(SearchAction.ReconnectHotSearch)
        // The wait is bounded by searchTimeoutMillis, and a timeout gives null, which becomes
        // false below. Example: with 10_000 ms and no hot-search update in that time, the result
        // is false.
        val ok = withContext(Dispatchers.Default) {
            withTimeoutOrNull(searchTimeoutMillis) { deferred.await() }
        }
        val result = ok ?: false
        // Clears the slot only if it still holds this deferred, so a newer call's waiter is not
        // removed.
        reconnectWaiter.compareAndSet(deferred, null)
        return result
    }

    private fun initialSearchState(): SearchUiState.Search {
        val base = SearchUiState.Search(
            searchHistory = searchHistoryUseCase.history.value,
        )
        // A failing cache read is logged and treated as no cache, so the first frame shows history
        // without hot searches.
        val cached = runCatching { getSearchConfigUseCase.cachedNow() }
            .onFailure { logger.w { "读热搜缓存失败，首帧按无缓存画: $it" } }
            .getOrNull()
        return if (cached != null) {
            base.copy(
                defaultKeyword = cached.defaultKeyword,
                hotSearchTitle = cached.hotSearchTitle,
                recommendFilms = cached.hotSearchItems.toFilmModels(),
                hotSearchItems = cached.hotSearchItems,
            )
        } else {
            base
        }
    }

    /**
     * From Search, the text is replaced in place. From Result, the state switches to Search and
     * keeps the result as sourceResult, except for empty text, where no result is kept. Either way
     * any pending search is dropped. Example: editing a Result for "cat" to "ca" gives a Search
     * with text "ca", version plus one, and sourceResult set.
     */
    private fun ChangeableState<SearchUiState>.applySearchText(
        text: String,
        bumpVersion: Boolean,
    ): ChangedState<SearchUiState> {
        val current = snapshot
        val nextVersion = if (bumpVersion) current.searchTextVersion + 1 else current.searchTextVersion
        return override {
            when (current) {
                is SearchUiState.Search -> current.copy(
                    searchText = text,
                    searchTextVersion = nextVersion,
                    pendingSearchKeyword = null,
                )
                is SearchUiState.Result -> current.toSearch(
                    searchText = text,
                    searchTextVersion = nextVersion,
                    pendingSearchKeyword = null,
                    sourceResult = if (text.isEmpty()) null else current,
                )
            }
        }
    }

    /**
     * Turns a keyword into a pending search. It cleans the keyword, drops blank or already-pending
     * ones, records history, and moves to Search with pendingSearchKeyword set, which starts
     * loadPendingSearch.
     */
    private fun ChangeableState<SearchUiState>.scheduleSearch(
        keyword: String,
        fillText: String?,
    ): ChangedState<SearchUiState> {
        val cleanKeyword = cleanKeyword(keyword)
        if (cleanKeyword.isBlank()) return noChange()
        val current = snapshot
        if (current is SearchUiState.Search && current.pendingSearchKeyword == cleanKeyword) return noChange()
        searchHistoryUseCase.addHistory(cleanKeyword)
        // The bar shows fillText when it is given and not blank. With no fillText, the typed text
        // stays, or the raw keyword shows if that text is blank. Example: SelectKeyword with
        // keyword "x" and fillText "y" shows "y" but searches "x".
        val displayText = when {
            fillText == null -> if (current.searchText.isBlank()) keyword else current.searchText
            fillText.isBlank() -> keyword
            else -> fillText
        }
        val nextVersion = current.searchTextVersion + 1
        return override {
            // sourceResult is null, so once a new search starts, BackToResult cannot return to an
            // earlier result.
            updateCommon(searchText = displayText)
                .toSearch(
                    searchText = displayText,
                    searchTextVersion = nextVersion,
                    pendingSearchKeyword = cleanKeyword,
                    sourceResult = null,
                )
        }
    }

    private suspend fun ChangeableState<SearchUiState.Search>.loadPendingSearch(): ChangedState<SearchUiState> {
        val keyword = this.snapshot.pendingSearchKeyword ?: return noChange()
        // Only page 1 is requested here. A timeout and a failure both lead to the Result state
        // with Error, keeping the keyword for the result screen. Success stores the videos, page
        // info and pageIndex 1, with NoResult for an empty list.
        val result = withTimeoutOrNull(searchTimeoutMillis) {
            allVideosUseCase(keyword = keyword, page = 1)
        }
        if (result == null) {
            logger.i { "首屏搜索 ${searchTimeoutMillis}ms 没回来，按失败进结果页 keyword=$keyword" }
            return override {
                this.toResult(keyword = keyword).copy(uiModel = SearchResultUiModel.Error)
            }
        }
        return result.fold(
            ifLeft = {
                override {
                    this.toResult(keyword = keyword).copy(uiModel = SearchResultUiModel.Error)
                }
            },
            ifRight = { info ->
                override {
                    this.toResult(keyword = keyword).copy(
                        searchResults = info.videos,
                        uiModel = info.videos.toUiModel(),
                        pageInfo = info.pageInfo,
                        pageIndex = 1,
                    )
                }
            },
        )
    }

    /**
     * The 300 ms delay debounces typing, because a change in the trimmed text cancels this run.
     * Blank text clears the list. A query equal to the loaded suggestions' keyword skips the
     * request, as after returning from Result with lastSuggestions restored. Failure and timeout
     * both give null and clear the list.
     */
    private suspend fun ChangeableState<SearchUiState.Search>.loadSuggestions(): ChangedState<SearchUiState> {
        val query = snapshot.searchText.trim()
        if (query.isBlank()) return mutate { copy(suggestions = emptyList(), suggestionsKeyword = null) }
        if (snapshot.suggestionsKeyword == query) return noChange()
        delay(300L)
        val result = withTimeoutOrNull(5000L) {
            getSuggestionsUseCase(query)
        }?.getOrNull()
        if (result == null) {
            logger.i { "搜索联想没取到（失败或超时），清空联想 keyword=$query" }
        }
        return mutate {
            when {
                // The user may have kept typing during the request; the result is then stale and
                // the state is left as it is.
                searchText.trim() != query -> this
                result == null -> copy(
                    suggestions = emptyList(),
                    suggestionsKeyword = null,
                )
                else -> copy(
                    suggestions = result.toSuggestItems(keyword = query),
                    suggestionsKeyword = query,
                )
            }
        }
    }

    /**
     * Requests the page after pageIndex, with no timeout. Results merge by id, keeping the first
     * copy, so any overlap between pages is dropped. Example: page 1 ids 1, 2, 3 and page 2 ids 3,
     * 4 give 1, 2, 3, 4 with pageIndex 2. On failure pageIndex stays put, so the next LoadMore
     * asks for the same page.
     */
    private suspend fun ChangeableState<SearchUiState.Result>.loadMoreResults(): ChangedState<out SearchUiState> {
        val currentKeyword = snapshot.currentKeyword
        val nextPage = snapshot.pageIndex + 1
        val result = allVideosUseCase(keyword = currentKeyword, page = nextPage)
        return when (result) {
            is Either.Right -> {
                val info = result.value
                mutate {
                    val merged = (searchResults + info.videos).distinctBy { it.id }
                    copy(
                        searchResults = merged,
                        uiModel = merged.toUiModel(),
                        pageInfo = info.pageInfo,
                        pageIndex = nextPage,
                        isLoadingMore = false,
                        loadMoreFailed = false,
                    )
                }
            }
            is Either.Left -> {
                mutate {
                    copy(isLoadingMore = false, loadMoreFailed = true)
                }
            }
        }
    }

    /**
     * Applies one config to either state. Both states get the default keyword, title, film models
     * and load state, but only a Search state receives the raw hot-search items.
     */
    private fun ChangeableState<SearchUiState>.applySearchConfig(
        config: SearchConfig,
        hotSearchLoadState: HotSearchLoadState,
    ): ChangedState<SearchUiState> = mutate {
        updateCommon(
            defaultKeyword = config.defaultKeyword,
            hotSearchTitle = config.hotSearchTitle,
            recommendFilms = config.hotSearchItems.toFilmModels(),
            hotSearchLoadState = hotSearchLoadState,
        ).let { next ->
            if (next is SearchUiState.Search) {
                next.copy(hotSearchItems = config.hotSearchItems)
            } else {
                next
            }
        }
    }

    // 辅助方法：更新通用字段，保留子类特有字段
    internal fun SearchUiState.updateCommon(
        searchText: String = this.searchText,
        defaultKeyword: String = this.defaultKeyword,
        hotSearchTitle: String = this.hotSearchTitle,
        recommendFilms: List<FilmUiModel> = this.recommendFilms,
        searchHistory: List<String> = this.searchHistory,
        isHistoryExpanded: Boolean = this.isHistoryExpanded,
        hotSearchLoadState: HotSearchLoadState = this.hotSearchLoadState,
    ): SearchUiState = when (this) {
        is SearchUiState.Search -> this.copy(
            searchText = searchText,
            defaultKeyword = defaultKeyword,
            hotSearchTitle = hotSearchTitle,
            recommendFilms = recommendFilms,
            searchHistory = searchHistory,
            isHistoryExpanded = isHistoryExpanded,
            hotSearchLoadState = hotSearchLoadState,
        )
        is SearchUiState.Result -> this.copy(
            searchText = searchText,
            defaultKeyword = defaultKeyword,
            hotSearchTitle = hotSearchTitle,
            recommendFilms = recommendFilms,
            searchHistory = searchHistory,
            isHistoryExpanded = isHistoryExpanded,
            hotSearchLoadState = hotSearchLoadState,
        )
    }

    /**
     * Builds a Search state from either state. From a Result, the defaults restore the suggestions
     * saved in lastSuggestions, clear any pending keyword and keep the result as sourceResult.
     * From a Search, they keep its own values.
     */
    internal fun SearchUiState.toSearch(
        searchText: String = this.searchText,
        searchTextVersion: Int = this.searchTextVersion,
        suggestions: List<SuggestUiItem> = when (this) {
            is SearchUiState.Search -> this.suggestions
            is SearchUiState.Result -> this.lastSuggestions
        },
        suggestionsKeyword: String? = when (this) {
            is SearchUiState.Search -> this.suggestionsKeyword
            is SearchUiState.Result -> this.lastSuggestionsKeyword
        },
        pendingSearchKeyword: String? = when (this) {
            is SearchUiState.Search -> this.pendingSearchKeyword
            is SearchUiState.Result -> null
        },
        sourceResult: SearchUiState.Result? = when (this) {
            is SearchUiState.Search -> this.sourceResult
            is SearchUiState.Result -> this
        },
    ): SearchUiState.Search = SearchUiState.Search(
        searchText = searchText,
        searchTextVersion = searchTextVersion,
        defaultKeyword = defaultKeyword,
        hotSearchTitle = hotSearchTitle,
        recommendFilms = recommendFilms,
        searchHistory = searchHistory,
        isHistoryExpanded = isHistoryExpanded,
        hotSearchLoadState = hotSearchLoadState,
        suggestions = suggestions,
        suggestionsKeyword = suggestionsKeyword,
        pendingSearchKeyword = pendingSearchKeyword,
        sourceResult = sourceResult,
    )

    /**
     * Saves the current suggestions and their keyword as lastSuggestions so toSearch can restore
     * them later. Result fields such as the videos and pageIndex are set by the caller with copy.
     */
    private fun SearchUiState.toResult(keyword: String): SearchUiState.Result = SearchUiState.Result(
        searchText = searchText,
        searchTextVersion = searchTextVersion,
        defaultKeyword = defaultKeyword,
        hotSearchTitle = hotSearchTitle,
        recommendFilms = recommendFilms,
        searchHistory = searchHistory,
        isHistoryExpanded = isHistoryExpanded,
        hotSearchLoadState = hotSearchLoadState,
        lastSuggestions = when (this) {
            is SearchUiState.Search -> this.suggestions
            is SearchUiState.Result -> this.lastSuggestions
        },
        lastSuggestionsKeyword = when (this) {
            is SearchUiState.Search -> this.suggestionsKeyword
            is SearchUiState.Result -> this.lastSuggestionsKeyword
        },
        currentKeyword = keyword,
    )

    companion object {
        // Hot-search items without a video are dropped, so the film list can be shorter than the
        // item list.
        private fun List<HotSearchItem>.toFilmModels(): List<FilmUiModel> = mapNotNull { item ->
            item.video?.toFilmUiModel()
        }

        // take(10) runs before distinctBy, so duplicate titles can leave fewer than ten
        // suggestions. Tags are the category, then each comma-separated type, trimmed,
        // deduplicated, kept only at four characters or fewer, and capped at two. Example:
        // category "War" with types "Epic, Crime,War" gives War, Epic, Crime, War, then War, Epic,
        // Crime, then War, Epic.
        private fun List<Video>.toSuggestItems(keyword: String): List<SuggestUiItem> = take(10).distinctBy { it.title }.map { video ->
            val highlight = video.highlightMatch ?: ""
            val categoryName = video.categoryName ?: ""
            val types = video.types ?: ""

            val tags = mutableListOf<String>()
            categoryName.takeIf { it.isNotBlank() }?.let { tags.add(it) }
            types.split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .forEach { tags.add(it) }

            SuggestUiItem(
                title = video.title,
                highlightMatch = highlight,
                tags = tags.distinct().filter { it.length <= 4 }.take(2),
            )
        }

        // An empty list yields NoResult rather than an empty Result.
        private fun List<Video>.toUiModel(): SearchResultUiModel {
            if (isEmpty()) return SearchResultUiModel.NoResult
            return SearchResultUiModel.Result(
                results = map { video ->
                    val badgeTags = mutableListOf<String>()
                    // Badge tags are the types, the area and a positive year, in that order, with
                    // blank and URL-like entries dropped. Unlike suggestion tags, they have no
                    // length limit and no dedup.
                    video.types?.split(",")?.forEach { badgeTags.add(it.trim()) }
                    video.area?.let { badgeTags.add(it) }
                    video.year?.takeIf { it > 0 }?.let { badgeTags.add(it.toString()) }
                    // A series' update text takes precedence over the video's own episode fields.
                    // A missing cover becomes an empty URL and a missing VIP level becomes 0.
                    SearchResultUiItem(
                        id = video.id,
                        name = (video.series?.name ?: video.title).displayServerText(),
                        imageUrl = video.coverUrl ?: "",
                        tags = badgeTags.filter {
                            !it.isBlank() && !it.isUrlLikeText()
                        },
                        score = video.score?.toFloat(),
                        quality = video.quality.displayServerTextOrNull(),
                        vipLevel = video.vipLevel ?: 0,
                        director = video.director.displayServerText(),
                        actors = video.actors.displayServerText(),
                        highlightMatch = video.highlightMatch ?: "",
                        episodeStatus = video.series?.let(::getUpdateText)
                            ?: video.toEpisodeStatus(),
                        badgeTag = video.badgeTag?.let { tag ->
                            toFilmBadgeTag(tag.id, tag.name, tag.levelId)
                        },
                        series = video.series,
                    )
                },
            )
        }

        // 集数文案统一交给 resolveEpisodeStatusText 拼装
        private fun Video.toEpisodeStatus(): String = resolveEpisodeStatusText(
            customText = this.customText ?: "",
            updateSchedule = this.updateSchedule ?: "",
            finished = this.isFinished == 1,
            totalEpisodes = this.totalEpisodes ?: 0,
            updatedEpisodes = this.currentEpisodes ?: 0,
        )

        // Trims the input and collapses each run of whitespace into one space. Example: "  a \t b
        // " becomes "a b". This cleaned form is what gets searched and stored in history.
        fun cleanKeyword(input: String): String {
            return input.trim().replace("\\s+".toRegex(), " ")
        }
    }
}
