/*
 * Drives a favorites list screen through a FlowRedux state machine: action handlers and collected
 * flows mostly just raise flags in FavoriteListState (isLoading, isPullToRefresh,
 * isSilentRefreshing, isLoadingMore, isBatchDeleting), and matching condition blocks react on
 * entry by doing the network or delete work. fetchData is the shared loading path; it clears the
 * in-progress flags on success or failure, so the next transition can fire again. The initial
 * state comes from the local cache when one exists, and that state already has a silent refresh
 * raised. Several fields live outside the state object and persist across transitions: the set of
 * ids unfavorited during a silent refresh, the pending-reconnect flag, the first-frame and
 * first-resume latches, and the last logged-in user.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import arrow.core.Either
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.business.base.domain.PageInfo
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.data.cache.SoftTtlRefreshGate
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.favorite.FavoriteSyncCoordinator
import com.yy.myuko.shared.domain.favorite.error.toFriendlyMessage
import com.yy.myuko.shared.domain.favorite.model.FavoriteItem
import com.yy.myuko.shared.domain.favorite.model.FavoriteListResult
import com.yy.myuko.shared.domain.favorite.model.coversVideo
import com.yy.myuko.shared.domain.favorite.usecase.BatchUnfavoriteUseCase
import com.yy.myuko.shared.domain.favorite.usecase.GetFavoriteListUseCase
import com.yy.myuko.shared.domain.favorite.usecase.ResolveFavoriteEntryUseCase
import com.yy.myuko.shared.presentation.common.CacheFirstFrameReporter
import com.yy.myuko.shared.presentation.common.CacheFirstFrameSource
import com.yy.myuko.shared.presentation.common.ConnectivityRecovery
import com.yy.myuko.shared.presentation.common.EntryNavigationGate
import com.yy.myuko.shared.presentation.common.koinAccountOwner
import com.yy.myuko.shared.presentation.widget.offlineAwareErrorText
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.Clock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/*
 * 收藏列表ViewModel
 *
 * 核心职责
 * - 维护列表状态 收藏视频项分页信息 加载更多错误 是否正在显示本地缓存 以及刷新与加载更多标志
 * - 处理加载刷新加载更多重试与用户可见文案
 *
 * 缓存首屏
 * - 初始化时若有本地缓存 直接作为初始状态 首帧不白屏 并发起静默刷新
 * - 网络首页的成功或失败只上报一次首帧来源 从缓存起步时先上报cache
 * - isShowingCache 只标记当前列表是缓存 首页网络成功后消失
 *
 * 静默变更守护
 * - 静默刷新期间用户的取消收藏不能被旧页回包复活 用unfavoritedDuringSilentRefresh记录待过滤视频
 * - 该集合只在静默整刷期间有效 用户可见刷新时也会清空 避免跨轮残留
 *
 * 注意
 * - 在线判断只消费DownloadNetworkMonitor
 */
class FavoriteListViewModel(
    nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    // 首屏打点收集器 可为空
    firstFrameCollector: ((String) -> Unit)? = null,
    // 恢复触发源 为空时从Koin读取网络监控
    recoverySignal: Flow<ConnectivityRecovery.Trigger>? = null,
) : StateMachineMviViewModel<FavoriteListState, Any, FavoriteListEffect>(), KoinComponent {
    private val getFavoriteListUseCase: GetFavoriteListUseCase by inject()

    private val batchUnfavoriteUseCase: BatchUnfavoriteUseCase by inject()

    private val authRepository: AuthRepository by inject()

    private val resolveFavoriteEntryUseCase: ResolveFavoriteEntryUseCase by inject()

    // Shares the constructor's nowMillis clock; OpenFavorite asks it via tryEnter before resolving
    // an entry, and a refusal makes the tap a no-op.
    private val favoriteEntryGate = EntryNavigationGate(nowMillis = nowMillis)

    // 静默刷新期间用户取消收藏的视频 仅过滤延迟返回的旧页 显式刷新清空
    private val unfavoritedDuringSilentRefresh = mutableSetOf<String>()

    private val favoriteSyncCoordinator: FavoriteSyncCoordinator by inject()

    private val firstFrameReporter = CacheFirstFrameReporter(page = "favorite", sink = firstFrameCollector)

    // Latch for reportNetworkFrame: after the first page-1 success or failure is reported, later
    // page-1 results report nothing.
    private var networkFrameReported = false

    // Stays false until the first SilentRefresh action arrives; that first action is consumed only
    // to flip this to true.
    private var hasReceivedFirstResume = false

    // Null until the first LoggedIn emission, so the first login a collector sees is only recorded
    // and never resets the list.
    private var lastLoggedIn: LoginState.LoggedIn? = null

    // 静默刷新进行中收到重连信号时置位 本轮失败后补刷一次
    private val reconnectPending = atomic(false)

    private val log = logger("FavoriteListViewModel")

    // 默认从根Koin按需读网络监控
    private val recoverySignal: Flow<ConnectivityRecovery.Trigger> =
        recoverySignal ?: flow {
            // Looked up in the root Koin scope only when the flow is collected; if no monitor is
            // registered, a null isOnline is passed to ConnectivityRecovery.events.
            val monitor = getKoin().scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>()
            emitAll(ConnectivityRecovery.events(monitor?.isOnline))
        }

    /*
     * 同步读本地缓存 有则直接作初始状态(首帧不白屏) 并标记静默刷新
     */
    private fun cachedInitialState(): FavoriteListState? {
        // Any exception from cached() is logged and turned into null, so a broken cache falls back
        // to the default loading state instead of failing construction.
        val cached =
            runCatching { getFavoriteListUseCase.cached() }
                .onFailure {
                    log.w {
                        "构造时读收藏缓存失败，走加载态：${it.message}"
                    }
                }
                .getOrNull()

        val result = cached ?: return null

        // Reported before any network frame, so a cached start always records Cache first and the
        // network result second.
        firstFrameReporter.report(CacheFirstFrameSource.Cache)

        // isSilentRefreshing = true makes the silent-refresh condition fire as soon as the machine
        // starts, so the cached page stays visible while page 1 is fetched again.
        return FavoriteListState(
            items = result.items,
            pageInfo = result.pageInfo,
            pageIndex = 1,
            isLoading = false,
            isSilentRefreshing = true,
            isShowingCache = true,
        )
    }

    /*
     * 静默整刷时从第1页起重新拉到当前已加载的页 最多拉到200条或总页数
     * 任一页失败返回null
     */
    class ReloadedPages(
        val items: List<FavoriteItem>,
        val pageInfo: PageInfo,
        val pageIndex: Int,
    )

    // Called only after page 1 has succeeded. Example: target 3, pages 5, 20 items per page: it
    // fetches page 2 (40 items) and then page 3 (60 items), and returns pageIndex 3. The 200-item
    // cap is checked before each request, so the total can go over 200 by one page. pageInfo is
    // replaced with each page's, so a shrinking page count also stops the loop. Any failed page
    // returns null.
    private suspend fun reloadUpToPage(
        firstPage: FavoriteListResult,
        targetPageIndex: Int,
    ): ReloadedPages? {
        val maxItems = 200
        var items = firstPage.items
        var pageInfo = firstPage.pageInfo
        var pageIndex = 1
        while (pageIndex < targetPageIndex && pageIndex < pageInfo.pages && items.size < maxItems) {
            val next =
                getFavoriteListUseCase(page = pageIndex + 1).getOrNull()
                    ?: return null
            // distinctBy keeps the first copy of a repeated id, so an item that shifts between
            // pages keeps its earlier position.
            items = (items + next.items).distinctBy { it.id }
            pageInfo = next.pageInfo
            pageIndex++
        }
        return ReloadedPages(items, pageInfo, pageIndex)
    }

    // 网络首帧结果只上报一次
    private fun reportNetworkFrame(source: CacheFirstFrameSource) {
        if (networkFrameReported) return
        networkFrameReported = true
        firstFrameReporter.report(source)
    }

    /*
     * 拉取并把数据合入状态
     * - 页1走首页并写缓存 其余页走分页接口
     * - silent 页1成功后整列刷新(保留已加载到的页数) 并过滤静默期间取消收藏的项
     * - silent 失败只结束静默态 若期间收到重连信号则补刷一次
     * - 非静默失败 列表为空时显示错误文案 否则提示消息
     */
    private suspend fun fetchData(
        state: ChangeableState<FavoriteListState>,
        page: Int,
        refresh: Boolean,
        silent: Boolean = false,
    ): ChangedState<FavoriteListState> {
        // 静默整刷开始时清空上一轮的取消收藏记录
        if (silent && page <= 1) unfavoritedDuringSilentRefresh.clear()
        // 请求前记下代次 成功后按该代次标记已拉取
        val generation = SoftTtlRefreshGate.favorite.currentGeneration()

        // Any page up to 1 (including 0) goes through firstPageAndCache; only page 2 and later use
        // the plain paged call.
        val rale =
            if (page > 1) {
                getFavoriteListUseCase(page = page)
            } else {
                getFavoriteListUseCase.firstPageAndCache()
            }

        val result =
            when (rale) {
                is Either.Right -> rale.value
                is Either.Left -> {
                    val error = rale.value
                    // Page-1 failures count as the network first frame even during a silent
                    // refresh; the latch keeps this to a single report.
                    if (page <= 1) reportNetworkFrame(source = CacheFirstFrameSource.Failed)
                    // 静默整刷失败
                    if (silent) {
                        // getAndSet clears the pending flag before retrying, so the recursive call
                        // only retries again if another reconnect trigger sets the flag meanwhile.
                        // The recursive call also clears the unfavorited-id set, because it is a
                        // silent page-1 fetch.
                        if (reconnectPending.getAndSet(false) && needsReconnectRefresh(state.snapshot)) {
                            log.i {
                                "reconnect_refresh page=favorite trigger=pending_after_fail"
                            }
                            return fetchData(state = state, page = 1, refresh = true, silent = true)
                        }
                        // A silent failure keeps the current items and shows no message; a list
                        // that came from the cache is marked stale.
                        return state.mutate {
                            copy(isSilentRefreshing = false, isStale = isStale || isShowingCache)
                        }
                    }
                    // 页1失败且此刻列表为空: 界面无内容可展示
                    val initialEmpty = page == 1 && state.snapshot.items.isEmpty()
                    // With content on screen the error goes out as a one-off message effect; on an
                    // empty first page it is instead stored as inline errorMessage below.
                    if (!initialEmpty) poseEffect(FavoriteListEffect.ShowMessage(error.toFriendlyMessage()))
                    // isLoadMoreFailed is raised by any failure past page 1 and is kept through
                    // later failures; only Retry resets it.
                    return state.mutate {
                        copy(
                            isLoading = false,
                            isPullToRefresh = false,
                            isSilentRefreshing = false,
                            isLoadingMore = false,
                            errorMessage = if (initialEmpty) offlineAwareErrorText(error.toFriendlyMessage()) else errorMessage,
                            isLoadMoreFailed = isLoadMoreFailed || page > 1,
                        )
                    }
                }
            }

        // Any page-1 success drops a pending reconnect request, because fresh data already
        // arrived.
        if (page <= 1) {
            reportNetworkFrame(source = CacheFirstFrameSource.Network)
            // 已拿到新数据 清掉待补刷标记
            reconnectPending.value = false
        }

        // 静默整刷保留原有页数 重新拉到当前页
        val reloadedPages =
            when {
                // Reloads up to the page the user had scrolled to. Example: with pageIndex 3,
                // pages 1 to 3 are fetched again so the list length does not collapse back to one
                // page.
                silent && page <= 1 -> {
                    val target = state.snapshot.pageIndex
                    // If a later page fails, only the silent flag is cleared: items, staleness,
                    // silentRefreshSeq and the fetched mark all stay unchanged.
                    reloadUpToPage(result, target) ?: return state.mutate { copy(isSilentRefreshing = false) }
                }
                else -> null
            }

        // Uses the generation read before the request started, and runs only for page-1 fetches
        // that got this far, so a failed reload never marks the data as fetched.
        if (page <= 1) SoftTtlRefreshGate.favorite.markFetched(koinAccountOwner(), generation)

        // Copied to an immutable set so that later additions from a batch delete do not change
        // this pass's filter.
        val unfavorited = if (silent && page <= 1) unfavoritedDuringSilentRefresh.toSet() else emptySet()
        // 静默刷新期间取消收藏的视频 过滤掉免延迟回包复活
        val keep =
            when {
                // Drops reloaded items for which coversVideo matches any id the user unfavorited
                // while this silent refresh was running.
                reloadedPages != null ->
                    reloadedPages.items
                        .filterNot { item ->
                            unfavorited.any {
                                item.coversVideo(it)
                            }
                        }
                unfavorited.isNotEmpty() ->
                    result.items.filterNot { item ->
                        unfavorited.any {
                            item.coversVideo(it)
                        }
                    }
                // A visible page-1 refresh replaces the list with the first page; later pages
                // below are appended to the current items and de-duplicated by id.
                page <= 1 -> result.items
                else -> (state.snapshot.items + result.items).distinctBy { it.id }
            }

        // keep is combined with the current items through mergeById keyed by id; pageInfo and
        // pageIndex come from the reloaded pages when there were any, otherwise from this response
        // and the requested page.
        return state.mutate {
            copy(
                items = mergeById(items, keep) { it.id },
                pageInfo = reloadedPages?.pageInfo ?: result.pageInfo,
                pageIndex = reloadedPages?.pageIndex ?: page,
                isLoading = false,
                isPullToRefresh = false,
                isSilentRefreshing = false,
                isLoadingMore = false,
                errorMessage = null,
                // 首页成功后不再是缓存 也不再陈旧
                isShowingCache = if (page <= 1) false else isShowingCache,
                isStale = if (page > 1) isStale else false,
                // silent 即自增
                silentRefreshSeq = if (silent) silentRefreshSeq + 1 else silentRefreshSeq,
            )
        }
    }

    // 网络恢复时按需静默刷新 正在静默刷新则记下待补刷
    private fun reconnectRefresh(
        state: ChangeableState<FavoriteListState>,
        trigger: ConnectivityRecovery.Trigger,
    ): ChangedState<FavoriteListState> {
        // The checks run first against the snapshot to decide whether to log, then again inside
        // mutate, because the state may have changed by the time the mutation applies.
        val snapshot = state.snapshot
        if (!needsReconnectRefresh(snapshot)) return state.noChange()
        // A refresh already in flight is not started twice; the pending flag is read by fetchData
        // when that refresh fails and is cleared when a page-1 fetch succeeds.
        if (snapshot.isSilentRefreshing) {
            reconnectPending.value = true
            return state.noChange()
        }
        if (isReconnectBlocked(snapshot)) return state.noChange()
        log.i {
            "reconnect_refresh page=favorite trigger=${trigger.logName}"
        }
        return state.mutate {
            if (!isSilentRefreshing && !isReconnectBlocked(this) && needsReconnectRefresh(this)) {
                copy(isSilentRefreshing = true)
            } else {
                this
            }
        }
    }

    // cachedInitialState runs when the machine initializes, so its Cache first-frame report
    // happens at that point.
    override val initialize: FlowReduxStateMachineFactory<FavoriteListState, Any>.() -> Unit = {
        // 有缓存 作初始态(首帧不白屏) 无则用默认状态
        initializeWith { cachedInitialState() ?: FavoriteListState() }
    }

    override val spec: FlowReduxBuilder<FavoriteListState, Any>.() -> Unit = {
        inState<FavoriteListState> {
            // 收藏变化后静默同步
            collectWhileInState(favoriteSyncCoordinator.changes) {
                // A favorite change while any load or silent refresh is running is dropped rather
                // than queued.
                if (snapshot.isLoading || snapshot.isSilentRefreshing) {
                    noChange()
                } else {
                    mutate { copy(isSilentRefreshing = true) }
                }
            }

            // 登录用户切换时重置列表
            collectWhileInState(authRepository.loginState) { loginState ->
                if (loginState !is LoginState.LoggedIn) return@collectWhileInState noChange()
                val previous = lastLoggedIn
                lastLoggedIn = loginState
                // The same logged-in value seen again is ignored; only a change from one logged-in
                // value to a different one resets the list.
                if (previous == null || previous == loginState) {
                    noChange()
                } else {
                    unfavoritedDuringSilentRefresh.clear()
                    // Replaces the whole state with defaults, which drops items, selection and
                    // edit mode; the condition below then starts loading.
                    mutate { FavoriteListState(isSwitchingAccount = true) }
                }
            }

            condition({ it.isSwitchingAccount }) {
                onEnter {
                    // Setting isLoading with the now-empty list enters the isLoading-and-empty
                    // condition, which fetches page 1.
                    mutate { copy(isSwitchingAccount = false, isLoading = true) }
                }
            }

            collectWhileInState(this@FavoriteListViewModel.recoverySignal) { trigger ->
                reconnectRefresh(this, trigger)
            }

            // Fetches only while the list is empty, so raising isLoading with items already
            // present starts no request.
            condition({ it.isLoading && it.items.isEmpty() }) {
                onEnter {
                    fetchData(this, page = 1, refresh = false)
                }
            }

            on<FavoriteListAction.Load> {
                // Only raises the flag; the request itself is made by the isLoading-and-empty
                // condition.
                mutate { copy(isLoading = true, errorMessage = null) }
            }

            on<FavoriteListAction.Retry> {
                // 清先前显示的加载失败
                mutate { copy(isLoading = true, errorMessage = null, isLoadMoreFailed = false) }
            }

            on<FavoriteListAction.Refresh> {
                // The fetch runs in the isPullToRefresh condition below; fetchData clears the flag
                // on both success and failure.
                mutate { copy(isPullToRefresh = true) }
            }
            condition({ it.isPullToRefresh }) {
                onEnter {
                    // 用户可见刷新 旧的过滤记录不适用 清空
                    unfavoritedDuringSilentRefresh.clear()
                    // Non-silent page-1 fetch: on success the list is replaced with the first page
                    // only, and on failure the result depends on whether the list is empty.
                    fetchData(this, page = 1, refresh = true)
                }
            }

            on<FavoriteListAction.SilentRefresh> {
                // 首次 resume 与首屏加载重叠 跳过
                if (!hasReceivedFirstResume) {
                    // The first resume is expected to overlap the initial load, so it only sets
                    // the latch.
                    hasReceivedFirstResume = true
                    return@on noChange()
                }
                if (snapshot.isLoading || snapshot.isSilentRefreshing) {
                    noChange()
                } else {
                    mutate { copy(isSilentRefreshing = true) }
                }
            }
            condition({ it.isSilentRefreshing }) {
                onEnter {
                    // Silent page-1 fetch that, on success, reloads up to the current pageIndex
                    // and filters out ids unfavorited meanwhile.
                    fetchData(this, page = 1, refresh = true, silent = true)
                }
            }

            // LoadMore Ordered 串行
            on<FavoriteListAction.LoadMore>(executionPolicy = ExecutionPolicy.Ordered) {
                // Ignored while a load-more is running or when all pages are loaded. Example:
                // pageIndex 2 with pages 2 makes this a no-op.
                if (snapshot.isLoadingMore || snapshot.pageIndex >= snapshot.pageInfo.pages) {
                    noChange()
                } else {
                    mutate { copy(isLoadingMore = true) }
                }
            }
            condition({ it.isLoadingMore }) {
                onEnter {
                    // Requests the page after the last loaded one; on success pageIndex becomes
                    // that page.
                    fetchData(this, page = snapshot.pageIndex + 1, refresh = false)
                }
            }

            // 点收藏项 经入口闸门防重复跳转
            on<FavoriteListAction.OpenFavorite>(executionPolicy = ExecutionPolicy.Ordered) { action ->
                if (!favoriteEntryGate.tryEnter()) return@on noChange()
                // State is never changed here; the outcome goes out only as a navigation or
                // message effect.
                when (val resolve = resolveFavoriteEntryUseCase(action.item)) {
                    is Either.Right -> poseEffect(FavoriteListEffect.NavigateToVideoDetail(resolve.value))
                    is Either.Left -> poseEffect(FavoriteListEffect.ShowMessage(resolve.value.toFriendlyMessage()))
                }
                noChange()
            }

            // 编辑模式 切换 退出时清空选择
            on<FavoriteListAction.ToggleEditMode> {
                // Inside copy, isInBatchEditMode still holds the old value, so the selection is
                // cleared when leaving edit mode and kept when entering it.
                mutate {
                    copy(
                        isInBatchEditMode = !isInBatchEditMode,
                        selectedItems =
                            when {
                                isInBatchEditMode -> emptySet()
                                else -> selectedItems
                            },
                    )
                }
            }

            // 点选单项/全选 按 id 判断
            on<FavoriteListAction.ToggleSelection> { event ->
                mutate {
                    // Membership is tested by id rather than by equality, so a changed copy of an
                    // already selected item still deselects it.
                    copy(
                        selectedItems =
                            when (selectedItems.any { it.id == event.item.id }) {
                                true -> selectedItems.filter { it.id != event.item.id }.toSet()
                                false -> selectedItems + event.item
                            },
                    )
                }
            }
            on<FavoriteListAction.ToggleSelectAll> {
                mutate {
                    // Selects every loaded item only when nothing is selected; any partial
                    // selection is cleared instead.
                    copy(
                        selectedItems = if (selectedItems.isEmpty()) items.toSet() else emptySet(),
                    )
                }
            }

            // 删除需先确认
            on<FavoriteListAction.BatchDelete> {
                // An empty selection never opens the confirmation; it only shows a hint message.
                if (snapshot.selectedItems.isEmpty()) {
                    poseEffect(FavoriteListEffect.ShowMessage("请先选择要取消收藏的视频"))
                    noChange()
                } else {
                    mutate { copy(isConfirmingBatchDelete = true) }
                }
            }
            on<FavoriteListAction.ConfirmBatchDelete> {
                // Raising isBatchDeleting enters the delete condition below, which clears the flag
                // when the request finishes.
                mutate { copy(isConfirmingBatchDelete = false, isBatchDeleting = true) }
            }
            on<FavoriteListAction.CancelBatchDelete> {
                mutate { copy(isConfirmingBatchDelete = false) }
            }

            condition({ it.isBatchDeleting }) {
                onEnter {
                    // The selection is read once on entry; the same set is used for the request,
                    // the id record and the removal from items.
                    val selected = snapshot.selectedItems
                    when (val result = batchUnfavoriteUseCase(selected.toList())) {
                        is Either.Right -> {
                            // 静默刷新进行中 记录已删项 防旧页回包复活
                            if (snapshot.isSilentRefreshing) unfavoritedDuringSilentRefresh += selected.map { it.id }
                            mutate {
                                copy(
                                    items = items.filterNot { item -> selected.any { it.id == item.id } },
                                    isBatchDeleting = false,
                                    isInBatchEditMode = false,
                                    selectedItems = emptySet(),
                                )
                            }
                        }
                        is Either.Left -> {
                            // On failure edit mode and the selection are kept, so the user can try
                            // the delete again.
                            poseEffect(FavoriteListEffect.ShowMessage(result.value.toFriendlyMessage()))
                            mutate { copy(isBatchDeleting = false) }
                        }
                    }
                }
            }
        }
    }
}
