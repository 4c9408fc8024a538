/*
 * Drives the play history screen's MVI state: it shows a cached first screen at once, then loads a
 * local-first page, then the merged cloud page, and pages further on demand. It also handles edit
 * mode, selection, deletion, silent refreshes and reloads after network recovery. Every first-page
 * load captures historyContentRevision at its start and drops its result if a delete has bumped it
 * since. mergedHistorySnapshot is the paging cursor passed from one page request to the next.
 * activeFirstPageLoadCount and recoveryReloadPending hold back later loads and recovery reloads
 * until the in-flight first-page loads have finished.
 */
package com.yy.myuko.shared.presentation.screen.history

import androidx.lifecycle.viewModelScope
import arrow.core.Either
import com.yy.myuko.business.base.domain.PageInfo
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.data.cache.CacheFirstLoaderRegistry
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.cache.RawResponseCacheStore
import com.yy.myuko.shared.data.cache.SoftTtlRefreshGate
import com.yy.myuko.shared.data.cache.defaultSnapshotDisk
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError
import com.yy.myuko.shared.domain.playhistory.error.toFriendlyMessage
import com.yy.myuko.shared.domain.playhistory.model.MergedPlayHistoryPage
import com.yy.myuko.shared.domain.playhistory.model.MergedPlayHistorySnapshot
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.playhistory.model.uniqueKey
import com.yy.myuko.shared.domain.playhistory.service.PlayHistoryTimelineMergePolicy
import com.yy.myuko.shared.domain.playhistory.usecase.ClearAllHistoryUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.DeleteSelectedHistoryUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.GetCurrentUserDeleteTombstoneVideoIdsUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.GetMergedPlayHistoryPageUseCase
import com.yy.myuko.shared.domain.playhistory.usecase.ResolveHistoryEntryUseCase
import com.yy.myuko.shared.presentation.common.EntryNavigationGate
import com.yy.myuko.shared.presentation.common.recoveryEvents
import com.yy.myuko.shared.presentation.screen.main.me.MeRecordsSnapshot
import com.yy.myuko.shared.presentation.widget.offlineAwareErrorText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

class HistoryViewModel :
    AbsMviViewModel<HistoryState, HistoryAction, HistoryEffect>(),
    KoinComponent {

    /**
     * Number of loadFirstPage calls in flight. While it is above zero, LoadMore, SilentRefresh and
     * recovery reloads are skipped or deferred, and only the call that brings it back to zero runs
     * a pending recovery reload.
     */
    private var activeFirstPageLoadCount = 0
    /**
     * Becomes true once any page with isLocalMode false has been applied. Until then, a logged-in
     * user still needs a cloud reload, and a held account cache blocks loadMore.
     */
    private var cloudPageShown = false
    /**
     * Lets SilentRefresh ignore the first resume after creation, because init has already started
     * the first load.
     */
    private var hasReceivedFirstResume = false
    /**
     * Bumped on each successful delete. A load that captured revision 3 and finishes after a
     * delete has moved it to 4 discards its result.
     */
    private var historyContentRevision = 0L
    /**
     * Cursor handed to the page use case for the next request. Non-refresh loads reset it, and
     * deletes strip the deleted keys from it.
     */
    private var mergedHistorySnapshot: MergedPlayHistorySnapshot? = null
    /**
     * Set when a network recovery arrives while the screen is busy. It is consumed after leaving
     * edit mode, after a delete, or when the last first-page load ends.
     */
    private var recoveryReloadPending = false
    private val log = logger("HistoryViewModel")
    private val getMergedPlayHistoryPageUseCase: GetMergedPlayHistoryPageUseCase by inject()
    private val deleteSelectedHistoryUseCase: DeleteSelectedHistoryUseCase by inject()
    private val clearAllHistoryUseCase: ClearAllHistoryUseCase by inject()
    private val resolveHistoryEntryUseCase: ResolveHistoryEntryUseCase by inject()
    private val historyEntryGate = EntryNavigationGate()
    /**
     * Stays true until the first successful cloud result. While it is true and the screen holds
     * the memo items, a non-refresh local page is merged into the head of those items instead of
     * replacing them.
     */
    private var showingFirstScreenMemo = true
    /**
     * Read synchronously during construction. It must stay declared before accountCache and
     * initialState, because both are initialised from it in declaration order.
     */
    private val firstScreenCache: HistoryFirstScreenMemo.Screen? = readFirstScreenCache()
    /** 首页缓存的账号作用域快照，不带本地优先，仅用于"账号缓存"展示路径。 */
    private var accountCache: HistoryFirstScreenMemo.Screen? =
        firstScreenCache?.takeIf { !it.isLocalMode && it.owner.startsWith("user:") }

    /**
     * With a cached first screen the screen starts with those items and no spinner, so the first
     * load only updates them.
     */
    override val initialState: HistoryState =
        if (firstScreenCache != null) {
            HistoryState(
                historyItems = firstScreenCache.items,
                isLoading = false,
                isLocalMode = firstScreenCache.isLocalMode,
                pageInfo = firstScreenCache.pageInfo,
            )
        } else {
            HistoryState()
        }

    /** 尚未展示过云端页且已登录时，需要重新加载云端数据。 */
    private fun needsCloudReload(): Boolean =
        !cloudPageShown && isLoggedIn()

    /**
     * Starts the first load off the main path and registers the action handlers. SilentRefresh
     * relies on this load to cover the first resume.
     */
    init {
        // 在后台 scope 启动首页加载。
        backgroundScope.launch {
            loadFirstPage(refresh = false)
        }

        // 监听网络恢复：如果本地模式的页面从未加载过云端数据，
        // 登录 + 联网后自动重新加载合并数据。
        observeNetworkRecovery()

        action<HistoryAction.ToggleEditMode> {
            // The selection is cleared both when entering and when leaving edit mode.
            updateState { it.copy(isEditing = !it.isEditing, selectedKeys = emptySet()) }
            // Leaving edit mode releases a recovery reload that was deferred because of editing.
            if (!state.value.isEditing) {
                runPendingRecoveryReload()
            }
        }

        action<HistoryAction.ToggleSelection> {
            updateState {
                it.copy(
                    selectedKeys = if (key in it.selectedKeys) it.selectedKeys - key else it.selectedKeys + key
                )
            }
        }

        action<HistoryAction.ToggleSelectAll> {
            updateState {
                it.copy(
                    selectedKeys = if (it.isAllSelected) {
                        emptySet()
                    } else {
                        it.historyItems.map { item -> item.uniqueKey() }.toSet()
                    }
                )
            }
        }

        action<HistoryAction.Refresh> {
            val current = state.value
            // A manual refresh is ignored while any first-page, refresh or load-more request is
            // running.
            if (current.isLoading || current.isRefreshing || current.isLoadingMore) {
                return@action
            }

            loadFirstPage(refresh = true)
        }

        action<HistoryAction.SilentRefresh> {
            // 冷启动的第一个 ON_RESUME 跳过，由 init 的首屏加载负责。
            if (!hasReceivedFirstResume) {
                hasReceivedFirstResume = true
                return@action
            }
            val current = state.value
            // 首屏仍在加载 -> 跳过，避免并发双刷
            if (activeFirstPageLoadCount > 0 || current.isLoading ||
                current.isRefreshing || current.isLoadingMore || current.isEditing
            ) return@action
            // 冷 TTL：内存/缓存仍新鲜就跳过，避免 ON_RESUME 无差别打网络。
            if (SoftTtlRefreshGate.history.shouldSkip(memoOwner())) {
                log.d { "history silent_refresh skipped soft_ttl" }
                return@action
            }
            // Runs without the refresh indicator and refetches from page 1 up to the page shown
            // before the load, so the list depth is kept.
            loadFirstPage(refresh = true, silent = true)
        }

        action<HistoryAction.LoadMore> {
            loadMore()
        }

        action<HistoryAction.OpenHistory> {
            openHistory(history)
        }

        action<HistoryAction.ClearAll> {
            poseEffect(HistoryEffect.ShowClearConfirmDialog)
        }

        action<HistoryAction.ConfirmClearAll> {
            // When the state flags a clear-all selection the whole history is cleared, and the
            // selected keys are ignored.
            val clearAll = state.value.isClearAllSelection
            val keys = state.value.selectedKeys
            if (!clearAll && keys.isEmpty()) return@action
            // 防止双击/重复触发
            if (state.value.isDeleting) return@action
            // The owner is captured before the suspending delete, so the memo and the meRecords
            // snapshot are only written for the account that ran the delete.
            val ownerAtStart = memoOwner()
            val result: Either<PlayHistoryError, Unit>
            var refreshAfterDelete = false
            // isDeleting is reset in finally so that a thrown error cannot leave the screen stuck
            // in its deleting state.
            updateState { it.copy(isDeleting = true) }
            try {
                result = if (clearAll) {
                    clearAllHistoryUseCase()
                } else {
                    deleteSelectedHistoryUseCase(keys)
                }
            } finally {
                updateState { it.copy(isDeleting = false) }
            }

            when (result) {
                is Either.Right -> {
                    // A first-page load still in flight captured the old revision and will drop
                    // its result, so a fresh load is run after the delete.
                    refreshAfterDelete = activeFirstPageLoadCount > 0
                    historyContentRevision += 1
                    if (clearAll) {
                        // Clearing all also drops the paging cursor and the account cache, so
                        // neither can bring back cleared entries.
                        mergedHistorySnapshot = null
                        accountCache = null
                        poseEffect(HistoryEffect.ShowMessage("已清空全部历史记录"))
                        updateState {
                            it.copy(
                                historyItems = emptyList(),
                                isLoading = false,
                                isRefreshing = false,
                                isEditing = false,
                                selectedKeys = emptySet(),
                                pageIndex = 1,
                                pageInfo = null,
                                isLoadingMore = false,
                                isLocalMode = false,
                                errorText = null,
                                isLoadMoreFailed = false,
                            )
                        }
                    } else {
                        poseEffect(HistoryEffect.ShowMessage("已删除 ${keys.size} 条记录"))
                        // The page total is only corrected when an account cache was held before
                        // this delete.
                        val hadAccountCache = accountCache != null
                        accountCache = accountCache?.let { cache ->
                            cache.copy(items = cache.items.filter { it.uniqueKey() !in keys })
                        }
                        updateState { state ->
                            mergedHistorySnapshot = mergedHistorySnapshot?.withoutHistories(keys)
                            val newItems = state.historyItems.filter { it.uniqueKey() !in keys }
                            val deletedCount = state.historyItems.size - newItems.size
                            // Example: total 50, 20 items shown, 3 of them deleted, gives total
                            // 47. The maxOf call keeps the total at least equal to the 17 items
                            // still shown.
                            val newPageInfo = if (hadAccountCache && deletedCount > 0) {
                                state.pageInfo?.let { info ->
                                    info.copy(total = maxOf(info.total - deletedCount, newItems.size))
                                }
                            } else {
                                state.pageInfo
                            }
                            state.copy(
                                historyItems = newItems,
                                isLoading = false,
                                isRefreshing = false,
                                isEditing = false,
                                selectedKeys = emptySet(),
                                pageInfo = newPageInfo,
                                isLoadingMore = false,
                            )
                        }
                    }
                    // Writes the trimmed list as the new first-screen memo for the captured owner.
                    rememberFirstScreen(ownerAtStart)
                    // 同步 meRecords 快照中的历史记录。
                    if (ownerAtStart != null) syncMeRecordsSnapshotAfterDelete(ownerAtStart, clearAll, keys)
                }
                is Either.Left -> {
                    poseEffect(HistoryEffect.ShowMessage(result.value.toFriendlyMessage()))
                }
            }
            if (refreshAfterDelete) {
                // If items remain, they stay visible and the load runs as a refresh. An empty list
                // gets a full load with the loading state.
                loadFirstPage(refresh = state.value.historyItems.isNotEmpty())
            }
            // Releases a recovery reload that was deferred because of the delete.
            runPendingRecoveryReload()
        }
    }

    /**
     * 账号缓存首屏：过滤掉当前用户删除墓碑中的视频，再把本地历史合并到头部。
     */
    private suspend fun cachedScreenWithLocal(
        screen: HistoryFirstScreenMemo.Screen,
        localHistories: List<PlayHistory>,
    ): List<PlayHistory> {
        // The tombstone use case is optional. If it is absent or returns Left, the set is empty
        // and nothing is filtered.
        val deleted = getKoin().scopeRegistry.rootScope
            .getOrNull<GetCurrentUserDeleteTombstoneVideoIdsUseCase>()
            ?.invoke()
            ?.fold(ifLeft = { emptySet() }, ifRight = { it })
            ?: emptySet()
        val cloudPart = screen.items.filter { it.videoId !in deleted }
        // Local entries are filtered by the same tombstones before they are merged into the head.
        val visibleLocalPart = localHistories.filter { it.videoId !in deleted }
        return HistoryFirstScreenMemo.mergeLocalIntoHead(visibleLocalPart, cloudPart)
    }

    private fun isLoggedIn(): Boolean {
        val scope = getKoin().scopeRegistry.rootScope
        // This returns false when no AuthRepository is registered in the root scope.
        return scope.getOrNull<AuthRepository>()?.loginState?.value is LoginState.LoggedIn
    }

    private suspend fun loadFirstPage(refresh: Boolean, silent: Boolean = false) {
        // The revision is captured before the counter rises, so a delete during this call makes
        // its results stale.
        val revision = historyContentRevision
        activeFirstPageLoadCount += 1
        try {
            loadFirstPageForRevision(refresh = refresh, revision = revision, silent = silent)
        } finally {
            // The decrement sits in finally, so failures or cancellation cannot leave the counter
            // raised and block LoadMore forever.
            activeFirstPageLoadCount -= 1
        }
        if (activeFirstPageLoadCount != 0) return
        runPendingRecoveryReload()
    }

    private suspend fun loadFirstPageForRevision(refresh: Boolean, revision: Long, silent: Boolean) {
        // The generation is taken before any request and is later handed to markFetched together
        // with the owner.
        val refreshGeneration = SoftTtlRefreshGate.history.currentGeneration()
        val ownerAtStart = memoOwner()
        // The state before the load is kept so that a failed refresh can restore its items and
        // paging.
        val currentBeforeLoad = state.value
        val previousSnapshot = mergedHistorySnapshot
        // A full load starts paging from an empty cursor. A refresh keeps the old cursor as
        // previousSnapshot for a rollback.
        if (!refresh) mergedHistorySnapshot = null
        updateState {
            it.copy(
                isLoading = !refresh && it.historyItems.isEmpty(),
                isRefreshing = refresh && !silent,
                selectedKeys = emptySet(),
                isLoadingMore = false,
                isLocalMode = if (refresh) it.isLocalMode else false,
            )
        }

        var hasLoadedLocalFirstPage = false
        var snapshot: MergedPlayHistorySnapshot? = null
        // 本地优先：先拿本地首屏并立即展示，再用本地合并游标拉云端首屏。
        getMergedPlayHistoryPageUseCase.localFirstPage().takeIf { revision == historyContentRevision }?.fold(
            ifLeft = {},
            ifRight = { localPage ->
                hasLoadedLocalFirstPage = true
                snapshot = localPage.snapshot
                if (!refresh && showingFirstScreenMemo && state.value.historyItems.isNotEmpty()) {
                    if (localPage.histories.isNotEmpty()) {
                        updateState {
                            it.copy(
                                historyItems = mergeById(
                                    it.historyItems,
                                    HistoryFirstScreenMemo.mergeLocalIntoHead(localPage.histories, it.historyItems),
                                ) { item -> item.uniqueKey() },
                                isLoading = false,
                                isRefreshing = false,
                            )
                        }
                    }
                } else if (!refresh && (localPage.histories.isNotEmpty() || state.value.historyItems.isEmpty())) {
                    mergedHistorySnapshot = localPage.snapshot
                    updateState {
                        it.copy(
                            historyItems = mergeById(it.historyItems, localPage.histories) { item -> item.uniqueKey() },
                            isLoading = localPage.histories.isEmpty(),
                            isRefreshing = false,
                            pageIndex = localPage.pageIndex,
                            pageInfo = localPage.pageInfo,
                            isLocalMode = localPage.isLocalMode,
                        )
                    }
                }
            },
        ) ?: return

        val pageSize = state.value.pageSize
        // 静默刷新时从第 1 页补拉到加载前已展示的页。
        val firstPageResult = getMergedPlayHistoryPageUseCase(1, pageSize, snapshot)
            .takeIf { revision == historyContentRevision } ?: return
        val initialResult = if (!silent) {
            firstPageResult
        } else {
            // reloadUpToPage returns null when a delete made the load stale, and the load then
            // stops.
            reloadUpToPage(
                result = firstPageResult,
                targetPage = currentBeforeLoad.pageIndex,
                pageSize = pageSize,
                revision = revision,
            ) ?: return
        }
        // 首次取到云端结果，内存首屏缓存即过期。
        if (initialResult is Either.Right) showingFirstScreenMemo = false

        // On failure a refresh rolls back to the state and cursor from before the load, while a
        // full load keeps what the local page showed.
        initialResult.fold(
            ifLeft = {
                // 刷新失败时恢复加载前的条目与分页。
                if (refresh) mergedHistorySnapshot = previousSnapshot
                updateState {
                    it.copy(
                        historyItems = if (refresh) currentBeforeLoad.historyItems else it.historyItems,
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        pageIndex = if (refresh) currentBeforeLoad.pageIndex else it.pageIndex,
                        pageInfo = if (refresh) currentBeforeLoad.pageInfo else it.pageInfo,
                        isLocalMode = if (refresh) currentBeforeLoad.isLocalMode else it.isLocalMode,
                    )
                }
                if (!silent) poseEffect(HistoryEffect.ShowMessage(it.toFriendlyMessage()))
                if (hasLoadedLocalFirstPage && !refresh) {
                    updateState { state -> state.copy(isLocalMode = true) }
                }
                if (!silent && state.value.historyItems.isEmpty()) {
                    updateState { state -> state.copy(errorText = it.toFriendlyMessage().offlineAwareErrorText()) }
                }
            },
            ifRight = { localData ->
                // 刷新时云端降级：有云端错误，或已登录却仍是本地模式且已有展示条目。
                val cloudFallback = refresh && (
                    localData.cloudFallbackError != null ||
                        (localData.isLocalMode && isLoggedIn() && currentBeforeLoad.historyItems.isNotEmpty())
                )
                // 本地模式下命中同一 owner 的账号缓存：展示账号缓存首屏。
                val accountCacheHit = accountCache?.takeIf {
                    // The owner is checked again here, since the login may have changed while the
                    // load was running.
                    localData.isLocalMode && !cloudFallback && it.owner == memoOwner()
                }
                if (accountCacheHit == null) {
                    // 读到云端页后不再使用账号缓存。
                    if (!localData.isLocalMode) {
                        cloudPageShown = true
                        accountCache = null
                    }
                    val finalSnapshot = localData.snapshot
                    // 云端降级时保留旧快照，只替换本地部分。
                    mergedHistorySnapshot = if (cloudFallback) previousSnapshot?.copy(localHistories = finalSnapshot.localHistories) else finalSnapshot
                    // On fallback the shown list is kept and only local entries newer than its
                    // oldest entry are merged in.
                    val cloudHistories = if (cloudFallback) withNewerLocal(currentBeforeLoad.historyItems, finalSnapshot.localHistories) else localData.histories
                    updateState { state ->
                        state.copy(
                            historyItems = mergeById(state.historyItems, cloudHistories) { item -> item.uniqueKey() },
                            isLoading = false,
                            isRefreshing = false,
                            pageIndex = if (cloudFallback) currentBeforeLoad.pageIndex else localData.pageIndex,
                            pageInfo = if (cloudFallback) currentBeforeLoad.pageInfo else localData.pageInfo,
                            isLoadingMore = false,
                            isLocalMode = if (cloudFallback) currentBeforeLoad.isLocalMode else localData.isLocalMode,
                            errorText = if (silent || (if (cloudFallback) currentBeforeLoad.historyItems else localData.histories).isNotEmpty()) null else localData.cloudFallbackError
                                ?.takeIf { it !is PlayHistoryError.UserNotLoggedIn }
                                ?.let { mappedError -> mappedError.toFriendlyMessage().offlineAwareErrorText() },
                            isLoadMoreFailed = if (cloudFallback) state.isLoadMoreFailed else false,
                            silentRefreshSeq = if (silent) state.silentRefreshSeq + 1 else state.silentRefreshSeq,
                        )
                    }
                    // 云端降级时条目不是真实云端页，不写首屏缓存。
                    if (!cloudFallback) rememberFirstScreen(ownerAtStart)
                    // 冷 TTL：云端成功且非本地模式（或未登录）时记录刷新时间。
                    if (localData.cloudFallbackError == null &&
                        !(localData.isLocalMode && isLoggedIn())
                    ) {
                        SoftTtlRefreshGate.history.markFetched(memoOwner(), refreshGeneration)
                    }
                    // 刷新降级到本地（非静默）→ 提示用户
                    if (cloudFallback && !silent && localData.cloudFallbackError == null) {
                        poseEffect(HistoryEffect.ShowMessage("网络不可用，请检查网络"))
                    }
                    // 有云端错误时：非静默刷新提示，其他情况只记日志。
                    localData.cloudFallbackError?.let { fallbackError ->
                        if (refresh && !silent) {
                            poseEffect(HistoryEffect.ShowMessage(fallbackError.toFriendlyMessage()))
                        } else {
                            log.i { "history cloud_fallback error=$fallbackError refresh=$refresh silent=$silent" }
                        }
                    }
                } else {
                    // Looking up the tombstones suspends, so the revision is checked again before
                    // anything is applied.
                    val accountHistories = cachedScreenWithLocal(accountCacheHit, localData.histories)
                    if (revision != historyContentRevision) return
                    mergedHistorySnapshot = localData.snapshot
                    updateState { state ->
                        state.copy(
                            historyItems = mergeById(state.historyItems, accountHistories) { item -> item.uniqueKey() },
                            isLoading = false,
                            isRefreshing = false,
                            pageIndex = 1,
                            pageInfo = accountCacheHit.pageInfo,
                            isLoadingMore = false,
                            isLocalMode = false,
                            errorText = null,
                            isLoadMoreFailed = false,
                            silentRefreshSeq = if (silent) state.silentRefreshSeq + 1 else state.silentRefreshSeq,
                        )
                    }
                    // 账号缓存展示不写首屏缓存。
                    log.i { "history account_cache shown=${accountHistories.size} local=${localData.histories.size} fallback=${localData.cloudFallbackError}" }
                    // 非静默时，等待订阅后再提示网络问题。
                    if (!silent) poseEffectWhenSubscribed(HistoryEffect.ShowMessage(localData.cloudFallbackError?.toFriendlyMessage() ?: "网络不可用，请检查网络"))
                }
            },
        )
    }

    private suspend fun loadMore() {
        val current = state.value
        // Paging is refused in local mode, during any first-page load, and while an unreplaced
        // account cache is on screen.
        if (
            current.isLoading ||
            current.isRefreshing ||
            current.isLoadingMore ||
            current.isLocalMode ||
            !current.hasMoreHistory ||
            (accountCache != null && !cloudPageShown) ||
            activeFirstPageLoadCount > 0
        ) return

        val revision = historyContentRevision
        // Example: with pageIndex 2 the request is for page 3. The index is then taken from the
        // result, not from this value.
        val nextPage = current.pageIndex + 1
        updateState { it.copy(isLoadingMore = true, isLoadMoreFailed = false) }
        val pageSize = current.pageSize
        val snapshot = mergedHistorySnapshot
        getMergedPlayHistoryPageUseCase(
            nextPage,
            pageSize,
            snapshot,
        ).takeIf { revision == historyContentRevision }?.fold(
            ifLeft = {
                updateState { it.copy(isLoadingMore = false, isLoadMoreFailed = true) }
                poseEffect(HistoryEffect.ShowMessage(it.toFriendlyMessage().ifBlank { "更新历史记录失败" }))
            },
            ifRight = { localData ->
                mergedHistorySnapshot = localData.snapshot
                if (!localData.isLocalMode) cloudPageShown = true
                updateState { state ->
                    state.copy(
                        historyItems = mergeById(state.historyItems, localData.histories) { it.uniqueKey() },
                        pageIndex = localData.pageIndex,
                        pageInfo = localData.pageInfo,
                        isLoadingMore = false,
                    )
                }
            },
        ) ?: return
    }

    private fun meRecordsHistoryCache(owner: String): HistoryFirstScreenMemo.Screen? {
        // Returns null when there is no snapshot disk, the read throws, the history is unknown or
        // the history is empty.
        val cache = defaultSnapshotDisk() ?: return null
        val cached = runCatching {
            RawResponseCacheStore(
                cache,
                "meRecords",
                MeRecordsSnapshot.serializer()
            ).read(owner, "default")
        }.getOrNull() ?: return null
        if (!cached.historyKnown || cached.histories.isEmpty()) return null
        val items = cached.histories.map { it.toDomain() }
        val pageInfo = cached.historyTotal?.let {
            val total = it.toInt()
            // The page size comes from a default HistoryState.
            val pageSize = HistoryState().pageSize
            // pages rounds up and is at least 1. Example: total 45 with page size 20 gives
            // (45+19)/20 = 3, and total 0 gives 1.
            PageInfo(
                total = total,
                pages = maxOf((total + pageSize - 1) / pageSize, 1),
            )
        }
        return HistoryFirstScreenMemo.Screen(owner, items, pageInfo, isLocalMode = false)
    }

    /** 当前登录状态对应的首屏缓存 owner。 */
    private fun memoOwner(): String? {
        val scope = getKoin().scopeRegistry.rootScope
        return HistoryFirstScreenMemo.ownerOf(scope.getOrNull<AuthRepository>()?.loginState?.value)
    }

    private fun memoDisk(): RawResponseCache? {
        // 从根 scope 取历史首屏磁盘缓存。
        val scope = getKoin().scopeRegistry.rootScope
        return scope.getOrNull<RawResponseCache>(named("rawCacheHistoryFirstScreen"))
    }

    /**
     * 读取历史首屏缓存；已登录用户的缓存缺失或为本地模式时，改用 meRecords 快照兜底。
     */
    private fun readFirstScreenCache(): HistoryFirstScreenMemo.Screen? {
        val owner = memoOwner() ?: return null
        val cached = HistoryFirstScreenMemo.read(owner, memoDisk())
        return if (owner.startsWith("user:")) {
            // For logged-in owners a cloud memo is preferred, then the meRecords snapshot, then a
            // local-mode memo. Other owners use the memo as it is.
            cached?.takeUnless { it.isLocalMode } ?: meRecordsHistoryCache(owner) ?: cached
        } else {
            cached
        }
    }

    private suspend fun reloadUpToPage(
        result: Either<PlayHistoryError, MergedPlayHistoryPage>,
        targetPage: Int,
        pageSize: Int,
        revision: Long,
    ): Either<PlayHistoryError, MergedPlayHistoryPage>? {
        var latest = result
        // 最多补拉 200 条对应的页数。
        val maxPage = minOf(targetPage, maxOf(200 / pageSize, 1))
        while (true) {
            // A Left result is returned unchanged and handled as a failed load by the caller.
            val page = latest.getOrNull() ?: return latest
            // 本地模式或有云端错误时停止补页。
            if (page.isLocalMode || page.cloudFallbackError != null || page.pageIndex >= maxPage || page.pageIndex >= page.pageInfo.pages) return latest
            // Each page is requested with the previous page's snapshot as its cursor.
            latest = getMergedPlayHistoryPageUseCase(page.pageIndex + 1, pageSize, page.snapshot)
            // A delete during the refetch makes this return null, and the caller then abandons the
            // load.
            if (revision != historyContentRevision) return null
        }
    }

    private fun poseEffectWhenSubscribed(effect: HistoryEffect) {
        // Runs in viewModelScope. After at most 3 seconds without a subscriber the effect is
        // posted anyway.
        viewModelScope.launch {
            withTimeoutOrNull(3_000) { awaitSubscription() }
            poseEffect(effect)
        }
    }

    private fun rememberFirstScreen(owner: String?) {
        // Nothing is written without an owner, or if the login changed after the owner was
        // captured.
        if (owner == null || memoOwner() != owner) return
        val currentState = state.value
        // The predicate passed to write checks again that the current owner is still the captured
        // one.
        HistoryFirstScreenMemo.write(owner, currentState.historyItems, currentState.pageInfo, currentState.isLocalMode, memoDisk()) { memoOwner() == owner }
    }

    private suspend fun runPendingRecoveryReload() {
        if (!recoveryReloadPending) return
        // If a reload is no longer needed, for example after logout or a cloud page, the pending
        // flag is dropped.
        if (!needsCloudReload()) {
            recoveryReloadPending = false
            return
        }
        onNetworkRecovered()
    }

    /** 删除后同步 meRecords 快照中的历史记录与总数。 */
    private fun syncMeRecordsSnapshotAfterDelete(owner: String, clearAll: Boolean, keys: Set<String>) {
        // Clearing all empties the list and sets total 0. Otherwise, example: total 30 with 2
        // removed and 8 left gives 28, never less than the entries left. A null snapshot, an
        // unknown history or no removals pass through unchanged.
        val change: (MeRecordsSnapshot?) -> MeRecordsSnapshot? = { snapshot -> snapshot?.takeIf { it.historyKnown }?.let { known ->
            if (clearAll) known.copy(histories = emptyList(), historyTotal = 0) else {
                val filtered = known.histories.filter { it.toDomain().uniqueKey() !in keys }
                val removed = known.histories.size - filtered.size
                if (removed == 0) snapshot else known.copy(histories = filtered, historyTotal = known.historyTotal?.let { maxOf(it.toInt() - removed, filtered.size) })
            }
        } ?: snapshot }
        // 有活跃加载器时直接更新其本地数据。
        if (CacheFirstLoaderRegistry.updateLocalByName("meRecords", owner, "default", change)) return
        // 否则在 IO 线程更新磁盘快照。
        backgroundScope.launch(Dispatchers.IO) { persistMeRecordsSnapshot(owner, change) }
    }

    /** 网络恢复后重新加载，拉取云端数据与本地合并。 */
    private suspend fun onNetworkRecovered() {
        if (!needsCloudReload()) return
        val current = state.value
        // A busy screen defers the reload. runPendingRecoveryReload retries it later.
        if (
            activeFirstPageLoadCount > 0 ||
            current.isEditing ||
            current.isDeleting ||
            current.isLoadingMore
        ) {
            recoveryReloadPending = true
            log.d { "history network_recovered deferred" }
            return
        }

        recoveryReloadPending = false
        log.i { "history network_recovered reload items=${current.historyItems.size}" }
        loadFirstPage(refresh = true, silent = true)
    }

    private fun observeNetworkRecovery() {
        val koin = getKoin()
        // Without a network monitor in the root scope, recovery is never observed.
        val monitor = koin.scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>() ?: return
        monitor.recoveryEvents()
            .onEach {
                onNetworkRecovered()
            }
            .launchIn(backgroundScope)
    }

    private fun openHistory(history: PlayHistory) {
        // The gate rejects a second open while one is running. end runs on completion, including
        // failure or cancellation.
        if (!historyEntryGate.tryBegin()) return
        backgroundScope.launch {
            val resolvedHistory = resolveHistoryEntryUseCase(history)
            // The gate is marked as navigated before the navigation effect is posted.
            historyEntryGate.markNavigated()
            poseEffect(HistoryEffect.NavigateToEpisode(resolvedHistory))
        }.invokeOnCompletion { historyEntryGate.end() }
    }

    private fun MergedPlayHistorySnapshot.withoutHistories(keys: Set<String>): MergedPlayHistorySnapshot = copy(
        localHistories = localHistories.filter { it.uniqueKey() !in keys },
        loadedCloudHistories = loadedCloudHistories.filter { it.uniqueKey() !in keys },
    )

    private fun withNewerLocal(
        cloudHistories: List<PlayHistory>,
        localHistories: List<PlayHistory>,
    ): List<PlayHistory> {
        // If either list is empty, the cloud list is returned as it is.
        if (cloudHistories.isEmpty() || localHistories.isEmpty()) return cloudHistories
        // Example: cloud updatedAt values 100, 150 and 200 give 100 as the cutoff passed to the
        // merge policy.
        val oldestCloudTime = cloudHistories.minOf { it.updatedAt }
        return PlayHistoryTimelineMergePolicy.merge(
            localHistories,
            cloudHistories,
            oldestCloudTime,
            false,
        )
    }
}
