/*
 * Drives the feedback list screen by seeding its initial state from the loader's cached first
 * page, then refreshing page 1 when the page is entered, on Retry and on Foreground. Each
 * first-page result is folded into the state through withFirstPage. LoadMore fetches later pages
 * directly from the use case and appends them. All changes go through updateState, and LoadMore
 * and Retry check the loading flags in the state before they start a request.
 */
package com.yy.myuko.shared.presentation.screen.feedback.list

import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.data.cache.CacheCheckTrigger
import com.yy.myuko.shared.data.cache.CacheFirstEvent
import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.cache.CacheFirstStore
import com.yy.myuko.shared.data.cache.CacheRefreshPolicy
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.feedback.error.FeedbackError
import com.yy.myuko.shared.domain.feedback.error.toFriendlyMessage
import com.yy.myuko.shared.domain.feedback.model.FeedbackListResult
import com.yy.myuko.shared.domain.feedback.usecase.GetFeedbackListUseCase
import com.yy.myuko.shared.presentation.common.KoinRawCacheStore
import com.yy.myuko.shared.presentation.common.MappedCacheStore
import com.yy.myuko.shared.presentation.common.koinAccountOwner
import com.yy.myuko.shared.presentation.widget.offlineAwareErrorText
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * 反馈列表 — 缓存优先（[CacheFirstLoader]），不轮询。首屏 peek 命中列表 + 后台校验。
 */
class FeedbackListViewModel(
    private val loader: CacheFirstLoader<FeedbackListResult>,
) : AbsMviViewModel<FeedbackListUiState, FeedbackListAction, FeedbackListEffect>(), KoinComponent {

    /**
     * The no-argument constructor takes its loader from FeedbackListCache.
     */
    constructor() : this(FeedbackListCache.loader)

    private val getListUseCase: GetFeedbackListUseCase by inject()

    /**
     * If peek returns a cached first page, the screen starts with items and without a spinner;
     * otherwise the default state starts with isLoading true and an empty list.
     */
    override val initialState: FeedbackListUiState = loader.peek()?.let { withFirstPage(FeedbackListUiState(isLoading = false), it) } ?: FeedbackListUiState()

    init {
        // This runs after initialState is assigned, because initializers run in declaration order,
        // so refresh results update the seeded state.
        checkFirstPage(CacheCheckTrigger.PageEnter)
        actionHandlers.put(FeedbackListAction.LoadMore::class) { _ ->
            val current = state.value
            // The guard blocks a second load-more while one is in flight or while the first page
            // is still loading. The page is computed from the snapshot, so pageIndex 1 requests
            // page 2.
            if (!current.isLoading && !current.isLoadingMore && current.hasMore) {
                updateState { it.copy(isLoadingMore = true) }
                loadMorePage(current.pageIndex + 1)
            }
        }
        actionHandlers.put(FeedbackListAction.Retry::class) { _ ->
            if (!state.value.isLoading) {
                // The full-screen loading state and cleared error apply only when nothing is
                // displayed, so a retry keeps the existing list on screen.
                if (state.value.items.isEmpty()) updateState { it.copy(isLoading = true, errorMessage = null) }
                checkFirstPage(CacheCheckTrigger.Manual)
            }
        }
        actionHandlers.put(FeedbackListAction.Foreground::class) { _ -> checkFirstPage(CacheCheckTrigger.Foreground) }
    }

    /**
     * Every trigger refreshes page 1 only, and the loader decides from the trigger which event
     * comes back.
     */
    private fun checkFirstPage(trigger: CacheCheckTrigger) {
        backgroundScope.launch {
            when (val event = loader.refresh(trigger = trigger, fetch = { getListUseCase(1) })) {
                is CacheFirstEvent.Updated -> updateState { current ->
                    withFirstPage(
                        current.copy(isLoading = false, errorMessage = null, isLoadingMore = false),
                        event.value,
                    )
                }
                is CacheFirstEvent.Failed -> updateState { current ->
                    if (current.items.isNotEmpty()) {
                        // When items are already shown, a failed refresh only stops the spinner
                        // and keeps the list without showing an error.
                        current.copy(isLoading = false)
                    } else {
                        // Errors that are not a FeedbackError fall back to a fixed message.
                        val msg = (event.error as? FeedbackError)?.toFriendlyMessage() ?: "加载失败，请稍后重试"
                        current.copy(isLoading = false, errorMessage = msg.offlineAwareErrorText(), isLoadingMore = false)
                    }
                }
                else -> {
                    // For any other event, the cache is applied only while the screen is still in
                    // its initial loading state, so a list that is already shown is left
                    // unchanged.
                    val peeked = loader.peek()
                    updateState { current ->
                        if (!current.isLoading) current
                        else if (peeked != null) withFirstPage(current.copy(isLoading = false, errorMessage = null), peeked)
                        else current.copy(isLoading = false)
                    }
                }
            }
        }
    }

    private fun loadMorePage(page: Int) {
        backgroundScope.launch {
            // The first lambda handles failure: it shows a one-off message and keeps the current
            // items.
            getListUseCase(page).fold(
                { err ->
                    updateState { it.copy(isLoadingMore = false) }
                    poseEffect(FeedbackListEffect.ShowMessage(err.toFriendlyMessage()))
                },
                { result ->
                    updateState { current ->
                        val merged = (current.items + result.items).distinctBy { it.id }
                        current.copy(
                            isLoading = false,
                            errorMessage = null,
                            items = merged,
                            isLoadingMore = false,
                            total = result.totalCount,
                            loadedCount = current.loadedCount + result.items.size,
                            pageIndex = page,
                        )
                    }
                },
            )
        }
    }

    private companion object
}

/**
 * 反馈列表 cache-first loader：从 Koin 取当前账号 owner，落盘时转换为 snapshot。
 */
internal fun feedbackListLoader(
    ownerKey: () -> String? = koinAccountOwner,
    nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    cacheEnabled: Boolean = true,
    store: CacheFirstStore<FeedbackListResult> = MappedCacheStore(
        delegate = KoinRawCacheStore(
            storagePrefix = "cf_feedback_list",
            serializer = FeedbackListSnapshot.serializer()
        ),
        toStored = FeedbackListSnapshot.Companion::of,
        fromStored = FeedbackListSnapshot::toResult
    )
): CacheFirstLoader<FeedbackListResult> = CacheFirstLoader(
    name = "cfFeedbackList",
    ownerKey = ownerKey,
    store = store,
    refreshPolicy = CacheRefreshPolicy.records,
    nowMillis = nowMillis,
    cacheEnabled = cacheEnabled
)

/**
 * 用首页 result 按 id 合并列表，并刷新总数、已加载数和页码。
 */
internal fun withFirstPage(state: FeedbackListUiState, result: FeedbackListResult): FeedbackListUiState {
    // Resetting loadedCount and pageIndex means that after a refresh with 30 items across 3 pages,
    // loadedCount becomes 10 and the next load-more requests page 2 again.
    return state.copy(
        items = mergeById(state.items, result.items) { item -> item.id },
        total = result.totalCount,
        loadedCount = result.items.size,
        pageIndex = 1
    )
}
