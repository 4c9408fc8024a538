/*
 * Drives the subscription feed screen as a FlowRedux state machine on top of a shared cache-first
 * loader. Actions only set flags in SubscriptionUiState. Three conditions then react to those
 * flags: a non-null checkTrigger refreshes page 1, isLoadingMore fetches the next page, and
 * isMarkReadPending calls the mark-read use case. First-page results are merged into the displayed
 * groups by date and video id, while later pages are appended. Helper merge functions and the
 * loader factory sit outside the class so they can be reused.
 */
package com.yy.myuko.shared.presentation.screen.subscription

import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.cache.CacheRefreshPolicy
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedGroup
import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedItem
import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedResult
import com.yy.myuko.shared.presentation.common.ReadThroughCacheStore
import com.yy.myuko.shared.presentation.common.koinAccountOwner
import com.yy.myuko.shared.presentation.common.koinOrNull
import com.yy.myuko.shared.presentation.common.readNow
import kotlin.time.Clock
import arrow.core.Either
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.data.cache.CacheCheckTrigger
import com.yy.myuko.shared.data.cache.CacheFirstEvent
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.notification.error.NotificationError
import com.yy.myuko.shared.domain.notification.error.toFriendlyMessage
import com.yy.myuko.shared.domain.notification.usecase.GetSubscriptionFeedUseCase
import com.yy.myuko.shared.domain.notification.usecase.MarkSubscriptionFeedReadUseCase
import com.yy.myuko.shared.presentation.common.CacheFirstFrameReporter
import com.yy.myuko.shared.presentation.common.CacheFirstFrameSource
import com.yy.myuko.shared.presentation.screen.msg.staleBarRefreshFailureTip
import com.yy.myuko.shared.presentation.toast.toToastMessage
import com.yy.myuko.shared.presentation.widget.offlineAwareErrorText
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Resets paging to page 1 with the result's total page count and clears every cache, stale, error
 * and trigger flag. It also sets isMarkReadPending, so each applied first page triggers the
 * mark-all-read step.
 */
private fun SubscriptionUiState.applyFirstPage(
    result: SubscriptionFeedResult,
) = copy(
    isLoading = false,
    groups = mergeFirstPageGroups(groups, result.groups),
    isLoadingMore = false,
    currentPage = 1,
    totalPages = result.totalPages,
    isMarkReadPending = true,
    isShowingCache = false,
    error = null,
    isStale = false,
    checkTrigger = null,
)

/**
 * 「全部标已读」：仅把同一份数据里每条 item 的 `isRead` 置 true，
 * 其它字段（分组、分页游标、总页数等）一律原样保留。
 */
private fun SubscriptionFeedResult.markAllRead() = copy(
    groups = groups.map { group ->
        group.copy(
            items = group.items.map { it.copy(isRead = true) },
        )
    },
)

/**
 * Each incoming group is first merged with the current group of the same date. The group lists are
 * then merged, keyed by date.
 */
private fun mergeFirstPageGroups(
    current: List<SubscriptionFeedGroup>,
    incoming: List<SubscriptionFeedGroup>,
): List<SubscriptionFeedGroup> {
    // Groups are matched by `date`, so two groups with the same date are treated as one group.
    val merged = mergeById(current, incoming.map { group ->
        mergeGroupItems(current.find { it.date == group.date }, group)
    }) { it.date }
    // 内容未变时沿用原列表实例
    return if (merged == current) current else merged
}

/**
 * With no current group for this date, the incoming group is used as is.
 */
private fun mergeGroupItems(
    current: SubscriptionFeedGroup?,
    incoming: SubscriptionFeedGroup,
): SubscriptionFeedGroup {
    if (current == null) return incoming
    val items = mergeById(current.items, incoming.items) { it.videoId }
    // If the merged list is the same instance as the current items, the existing group object is
    // kept. Otherwise the incoming group's other fields are used together with the merged items.
    return if (items === current.items) current else incoming.copy(items = items)
}

/**
 * Used when appending later pages. A date not seen before is added as a new group at the end. A
 * date already present gets its items concatenated, and distinctBy keeps the first occurrence of
 * each videoId. For example, existing items A and B plus incoming B and C give A, B, C, with the
 * existing copy of B kept.
 */
internal fun mergeSubscriptionFeedGroups(
    current: List<SubscriptionFeedGroup>,
    incoming: List<SubscriptionFeedGroup>,
): List<SubscriptionFeedGroup> {
    val merged = current.toMutableList()
    incoming.forEach { group ->
        val index = merged.indexOfFirst { it.date == group.date }
        if (index < 0) {
            merged += group
        } else {
            val existing = merged[index]
            merged[index] = existing.copy(
                items = (existing.items + group.items).distinctBy { it.videoId },
            )
        }
    }
    return merged
}

/** 同步读第 [page] 页的本地缓存；未注册用例或无缓存时为 null。 */
private suspend fun subscriptionFeedPage(page: Int): SubscriptionFeedResult? =
    koinOrNull()?.getOrNull<GetSubscriptionFeedUseCase>()?.cached(page)

/**
 * The store turns the string key into a page number and reads that page's local cache through the
 * use case. A key that is not an integer yields null. The default arguments can be replaced to
 * supply a different owner source, a fixed clock or a disabled cache.
 */
internal fun subscriptionFeedLoader(
    ownerKey: () -> String? = koinAccountOwner,
    nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    enabled: Boolean = true,
): CacheFirstLoader<SubscriptionFeedResult> =
    CacheFirstLoader(
        name = "cfSubscriptionFeed",
        ownerKey = ownerKey,
        store = ReadThroughCacheStore { key ->
            key.toIntOrNull()?.let { page -> readNow { subscriptionFeedPage(page) } }
        },
        refreshPolicy = CacheRefreshPolicy.records,
        nowMillis = nowMillis,
        cacheEnabled = enabled,
    )

/**
 * 订阅聚合 ViewModel - `FlowRedux2` 状态机。
 *
 * 动作统一使用 `ExecutionPolicy.CancelPrevious`，状态变更通过 `ChangedState` 返回。
 */
class SubscriptionViewModel(
    onFirstFrame: ((String) -> Unit)?,
    /** 首页缓存 loader；默认使用 SubscriptionFeedCache.loader。 */
    private val loader: CacheFirstLoader<SubscriptionFeedResult>,
) : StateMachineMviViewModel<SubscriptionUiState, Any, SubscriptionEffect>(), KoinComponent {

    // By default every view model uses the shared SubscriptionFeedCache loader, so cached page-1
    // data is shared across instances.
    constructor(onFirstFrame: ((String) -> Unit)? = null) : this(onFirstFrame, SubscriptionFeedCache.loader)

    private val getSubscriptionFeedUseCase: GetSubscriptionFeedUseCase by inject()
    private val markSubscriptionFeedReadUseCase: MarkSubscriptionFeedReadUseCase by inject()

    private val log = logger("SubscriptionViewModel")

    /** 首帧上报。 */
    private val firstFrameReporter = CacheFirstFrameReporter("subscription", onFirstFrame)

    /** 首个网络结果只上报一次。 */
    private var networkFrameReported = false

    // Peeks the page-1 cache synchronously. Both branches set the PageEnter trigger, so the
    // checkTrigger condition starts a refresh right away. With a cache hit, the cached content is
    // shown with isShowingCache set, and the first frame is reported as Cache. isMarkReadPending
    // stays false until a first page is applied.
    override val initialize: FlowReduxStateMachineFactory<SubscriptionUiState, Any>.() -> Unit = {
        initializeWith {
            val cache = loader.peek(CACHE_KEY)
            if (cache == null) {
                SubscriptionUiState(
                    isLoading = true,
                    checkTrigger = CacheCheckTrigger.PageEnter,
                )
            } else {
                firstFrameReporter.report(CacheFirstFrameSource.Cache)
                SubscriptionUiState(
                    isLoading = false,
                    currentPage = 1,
                    totalPages = cache.totalPages,
                    groups = cache.groups,
                    isShowingCache = true,
                    checkTrigger = CacheCheckTrigger.PageEnter,
                )
            }
        }
    }

    override val spec: FlowReduxBuilder<SubscriptionUiState, Any>.() -> Unit =
        {
            inState<SubscriptionUiState> {
                /** 首页刷新入口：先展示缓存，再静默 refresh。 */
                condition({ it.checkTrigger != null }) {
                    // The condition guarantees checkTrigger is non-null on entry, so
                    // requireNotNull does not throw here.
                    onEnter { checkFirstPage(it, requireNotNull(it.snapshot.checkTrigger)) }
                }

                /** LoadMore: scrolling to the bottom triggers the next page. */
                on<SubscriptionAction.LoadMore, _>(policy = ExecutionPolicy.CancelPrevious) { state, _ ->
                    if (
                        state.snapshot.isLoading ||
                        state.snapshot.isLoadingMore ||
                        !state.snapshot.hasMore ||
                        state.snapshot.isShowingCache ||
                        state.snapshot.isStale ||
                        state.snapshot.checkTrigger != null
                    ) {
                        // LoadMore is ignored while any load or check is running, when there are
                        // no more pages, and while cached or stale data is shown. As a result,
                        // pages are appended only onto a first page that has just come from the
                        // network.
                        return@on state.noChange()
                    }
                    // Setting this flag enters the isLoadingMore condition below, which fetches
                    // currentPage + 1.
                    state.mutate { copy(isLoadingMore = true) }
                }

                // 重试：有数据时在现有内容上刷新；无数据时才显示居中 loading。
                on<SubscriptionAction.Retry, _>(policy = ExecutionPolicy.CancelPrevious) { state, _ ->
                    if (state.snapshot.isLoading || state.snapshot.checkTrigger != null) return@on state.noChange()
                    // With content on screen, the retry runs over the existing groups under the
                    // Manual trigger. If it fails, checkFirstPage shows a message.
                    if (state.snapshot.groups.isNotEmpty()) {
                        state.mutate {
                            copy(isShowingCache = true, checkTrigger = CacheCheckTrigger.Manual)
                        }
                    } else {
                        // With nothing on screen, everything is reset to the centered-loading
                        // state before the Manual check.
                        state.mutate { copy(isLoading = true, error = null, groups = emptyList(), isLoadingMore = false, currentPage = 1, totalPages = 0, isShowingCache = false, isStale = false, checkTrigger = CacheCheckTrigger.Manual) }
                    }
                }

                /** App 回前台只检查首页，不触发 loadMore。 */
                on<SubscriptionAction.Foreground, _>(policy = ExecutionPolicy.CancelPrevious) { state, _ ->
                    if (state.snapshot.isLoading || state.snapshot.isLoadingMore || state.snapshot.checkTrigger != null) return@on state.noChange()
                    // isShowingCache is set only when there is content, so an empty screen stays
                    // empty during the check.
                    state.mutate { copy(isShowingCache = groups.isNotEmpty(), checkTrigger = CacheCheckTrigger.Foreground) }
                }

                // 加载下一页。
                condition({ it.isLoadingMore }) {
                    onEnter {
                        // For example, with currentPage 2 this requests page 3.
                        loadMorePage(it, it.snapshot.currentPage + 1)
                    }
                }

                // 标记全部已读：成功后同步更新本地缓存，失败静默结束。
                condition({ it.isMarkReadPending }) {
                    onEnter {
                        // The owner is read before the request, so the local cache update below is
                        // tied to the account that was current when marking started.
                        val pathOwner = loader.currentOwner()
                        when (val result = markSubscriptionFeedReadUseCase()) {
                            is Either.Right -> {
                                // With no owner, the local cache is left untouched and only the
                                // flag is cleared.
                                if (pathOwner != null) {
                                    loader.updateLocalIfOwner(pathOwner, CACHE_KEY) { cache ->
                                        cache?.markAllRead()
                                    }
                                }
                                // Both outcomes clear the flag, which leaves this condition. The
                                // groups already shown are not changed to read here.
                                it.mutate { copy(isMarkReadPending = false) }
                            }
                            is Either.Left -> {
                                // 失败只记日志，不显示错误。
                                log.i { "subscription mark_read failed error=${result.value}" }
                                it.mutate { copy(isMarkReadPending = false) }
                            }
                        }
                    }
                }
            }
        }

    // Maps the loader's refresh event to a new state. Every branch clears checkTrigger, so the
    // condition that called this is left whatever the outcome.
    private suspend fun checkFirstPage(
        state: ChangeableState<SubscriptionUiState>,
        trigger: CacheCheckTrigger,
    ): ChangedState<SubscriptionUiState> {
        // The page-1 request is passed to the loader as a lambda. The loader returns one of the
        // events handled below.
        return when (val event = loader.refresh(CACHE_KEY, trigger) {
            getSubscriptionFeedUseCase(1, PAGE_SIZE)
        }) {
            is CacheFirstEvent.Updated -> {
                reportNetworkFrame(CacheFirstFrameSource.Network)
                state.mutate { applyFirstPage(event.value) }
            }
            CacheFirstEvent.Unchanged -> {
                reportNetworkFrame(CacheFirstFrameSource.Network)
                // The cache is peeked only when nothing is displayed. Otherwise the current groups
                // are kept and a mark-read pass is requested.
                val cache = state.snapshot.groups.takeIf { it.isEmpty() }?.let { loader.peek(CACHE_KEY) }
                state.mutate {
                    if (cache != null) {
                        applyFirstPage(cache)
                    } else {
                        copy(isLoading = false, error = null, isMarkReadPending = true, isShowingCache = false, isStale = false, checkTrigger = null)
                    }
                }
            }
            is CacheFirstEvent.Failed -> {
                reportNetworkFrame(CacheFirstFrameSource.Failed)
                // Errors that are not NotificationError are wrapped as NetworkFailed using their
                // string form.
                val error = event.error as? NotificationError ?: NotificationError.NetworkFailed(event.error.toString())
                // A message is shown only for a manual retry over existing content. Failed
                // page-enter and foreground checks fall silently into the stale state.
                if (trigger == CacheCheckTrigger.Manual && state.snapshot.groups.isNotEmpty()) {
                    poseEffect(SubscriptionEffect.ShowMessage(staleBarRefreshFailureTip(error, isSystemOnline())))
                }
                state.mutate {
                    // Existing content is kept but marked stale, which also blocks LoadMore.
                    // Without content, the screen moves to the error state.
                    if (groups.isNotEmpty()) {
                        copy(
                            isShowingCache = false,
                            isStale = true,
                            checkTrigger = null,
                        )
                    } else {
                        copy(
                            isLoading = false,
                            error = error.toFriendlyMessage().offlineAwareErrorText(),
                            isLoadingMore = false,
                            checkTrigger = null,
                        )
                    }
                }
            }
            // No network frame is reported here. When the cache is applied, the previous
            // isMarkReadPending value is kept instead of forcing a mark-read.
            CacheFirstEvent.Skipped, CacheFirstEvent.Discarded -> {
                val cache = state.snapshot.groups.takeIf { it.isEmpty() }?.let { loader.peek(CACHE_KEY) }
                state.mutate {
                    if (cache != null) {
                        applyFirstPage(cache).copy(isMarkReadPending = isMarkReadPending)
                    } else {
                        copy(isLoading = false, isShowingCache = false, checkTrigger = null)
                    }
                }
            }
        }
    }

    private suspend fun loadMorePage(
        state: ChangeableState<SubscriptionUiState>,
        page: Int,
    ): ChangedState<SubscriptionUiState> {
        // On success, the page is appended, currentPage moves to the loaded page and totalPages is
        // refreshed from the response.
        return when (val result = getSubscriptionFeedUseCase(page, PAGE_SIZE)) {
            is Either.Right -> state.mutate {
                copy(
                    error = null,
                    groups = mergeSubscriptionFeedGroups(groups, result.value.groups),
                    isLoadingMore = false,
                    currentPage = page,
                    totalPages = result.value.totalPages,
                )
            }
            is Either.Left -> {
                // When the friendly message equals this fixed text, it is shown verbatim.
                // Otherwise a toast message is built with the "Subscription.loadMore" tag and the
                // online state.
                val isTimeLoopEgg = result.value.toFriendlyMessage().takeIf { it == "无法连接至异次元世界~" }
                poseEffect(SubscriptionEffect.ShowMessage(isTimeLoopEgg ?: result.value.toToastMessage("Subscription.loadMore", isSystemOnline())))
                // currentPage is unchanged on failure, so the next LoadMore requests the same page
                // again.
                state.mutate {
                    // 翻页失败只 toast，不进入全量 error 态。
                    copy(isLoadingMore = false)
                }
            }
        }
    }

    // Only the first network outcome after construction is reported. The cache frame is reported
    // separately in initialize.
    private fun reportNetworkFrame(source: CacheFirstFrameSource) {
        if (!networkFrameReported) {
            networkFrameReported = true
            firstFrameReporter.report(source)
        }
    }

    // Returns true unless a DownloadNetworkMonitor is registered and reports offline. A missing
    // monitor counts as online.
    private fun isSystemOnline(): Boolean =
        getKoin().getOrNull<DownloadNetworkMonitor>()?.isOnline?.value != false

    internal companion object {
        /**
         * Number of items requested for each page, for page 1 and for later pages.
         */
        const val PAGE_SIZE = 20
        /**
         * Page 1 as a string, matching the store's toIntOrNull parsing in subscriptionFeedLoader.
         */
        const val CACHE_KEY = "1"
    }
}
