/*
 * Drives a coin detail screen: it shows a wallet balance and a paged, filterable list of coin
 * records, starting from an account-scoped snapshot so cached data can appear before any request
 * returns. Refresh, LoadMore and SelectFilter all lead to loadData, and Refresh also calls
 * loadBalance; both launch on backgroundScope and fold their results into state. Each request
 * records the snapshot's current owner and drops its result if the owner has changed by the time
 * the reply arrives. The mutable firstPageCount carries over between loadData runs, so a
 * first-page reload can replace only the head of a list that has already been paged.
 */
package com.yy.myuko.shared.presentation.screen.coin

import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.shared.data.cache.AccountSnapshot
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.coin.model.CoinRecordFilter
import com.yy.myuko.shared.domain.coin.usecase.GetCoinRecordsUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetWalletInfoUseCase
import com.yy.myuko.shared.presentation.toast.toToastMessage
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * AbsMviViewModel 子类 — 绣花币明细 ViewModel
 *
 * ## Action → Handler
 *
 * | Action | Handler | 说明 |
 * |--------|---------|------|
 * | Refresh | [loadBalance] + [loadData] | 重新加载余额 + 首页记录 |
 * | LoadMore | 分页加载 | hasMore 检查 + pageIndex++ |
 * | SelectFilter | 切换筛选 + 重新加载 | 重置分页 |
 *
 * ## 设计决策
 * - 筛选切换后 pageIndex 重置为 1，避免页码混乱
 */
class CoinDetailViewModel(
    private val snapshot: AccountSnapshot<CoinSnap> = AccountSnapshot("coinDetail", CoinSnap.serializer()),
) : AbsMviViewModel<CoinDetailState, Any, CoinDetailEffect>(), KoinComponent {

    /**
     * Koin resolves these lazily, on first use, which happens during init through loadBalance and
     * loadData.
     */
    private val getCoinRecordsUseCase: GetCoinRecordsUseCase by inject()
    private val getWalletInfoUseCase: GetWalletInfoUseCase by inject()

    /**
     * A snapshot is written only by a successful ALL first-page load, so resolvedFilter is ALL
     * only when recordsResolved is set; an unresolved snapshot keeps isLoading true until the
     * network answers.
     */
    override val initialState: CoinDetailState = snapshot.peek()?.let { snap ->
        CoinDetailState(
            balance = snap.balance,
            records = snap.records.map(CoinRecordSnap::toDomain),
            total = snap.total,
            isLoading = !snap.recordsResolved,
            resolvedFilter = if (snap.recordsResolved) CoinRecordFilter.ALL else null,
        )
    } ?: CoinDetailState()

    /**
     * 首页条数基线：默认取首屏数据（快照命中或空列表）的条数；
     * 每次刷新或首页加载成功后更新为去重后的首页条数。
     * 筛选未变、已翻过页的首页重载只用它替换列表的前 N 条，保留后续已加载的记录。
     */
    private var firstPageCount = initialState.records.size

    /**
     * This block runs after initialState and firstPageCount are set, so the first loads start from
     * the snapshot-seeded state.
     */
    init {
        // 构造时加载余额与首页记录
        loadBalance()

        loadData(pageIndex = 1)

        // Refresh 固定从第 1 页重新加载；仅在加载中或上次加载失败时保持 isLoading
        action<CoinDetailAction.Refresh> {
            updateState {
                // An existing list shows only the refresh indicator, while a screen that is still
                // loading or showing the failure placeholder stays in its full loading state.
                copy(isRefreshing = true, isLoading = isLoading || isLoadFailed, isLoadFailed = false)
            }
            loadBalance()
            loadData(pageIndex = 1, isRefresh = true)
        }

        action<CoinDetailAction.LoadMore> {
            val current = state.value
            // This stops a second LoadMore while one is in flight or when no pages remain.
            if (current.isLoadingMore || !current.hasMore) return@action

            updateState { copy(isLoadingMore = true) }

            // State pageIndex moves forward only when the load succeeds, so page 2 requests page 3
            // and a failed request can be retried with the same page.
            loadData(pageIndex = current.pageIndex + 1)
        }

        // 筛选切换：重置分页并进入加载中，isLoadFailed 同步归零（清掉加载失败残留提示）
        action<CoinDetailAction.SelectFilter> { action ->
            if (action.filter != state.value.selectedFilter) {
                // resolvedFilter is left as it was, so a failure of this load counts as a filter
                // reload failure in loadData.
                updateState { copy(selectedFilter = action.filter, pageIndex = 1, isLoading = true, isLoadingMore = false, isLoadFailed = false) }
                loadData(pageIndex = 1)
            }
        }
    }

    private fun loadBalance() {
        // 记录发起请求时的账号；结果返回时账号已切换则丢弃
        val requestOwner = snapshot.currentOwner()
        // Earlier calls are not cancelled, so several balance requests can overlap, and the last
        // one to reply sets the balance.
        backgroundScope.launch {
            getWalletInfoUseCase().onRight { info ->
                if (snapshot.currentOwner() == requestOwner) {
                    updateState { copy(balance = info.coinBalance) }
                    snapshot.updateFor(requestOwner) { snap ->
                        (snap ?: CoinSnap()).copy(balance = info.coinBalance)
                    }
                }
            }
        }
    }

    private fun loadData(pageIndex: Int, isRefresh: Boolean = false) {
        // 记录发起请求时的账号；结果返回时账号已切换则丢弃
        val requestOwner = snapshot.currentOwner()
        backgroundScope.launch {
            // The filter is read inside the coroutine, so SelectFilter updates selectedFilter
            // before calling loadData, and the reply is checked against this value later.
            val filter = state.value.selectedFilter
            val result = getCoinRecordsUseCase(pageIndex, filteredType = filter)

            result.fold(
                ifLeft = { error ->
                    // 账号已切换：只清刷新/加载更多标志，不提示错误
                    if (snapshot.currentOwner() != requestOwner) {
                        updateState { copy(isRefreshing = false, isLoadingMore = false) }
                        return@fold
                    }
                    poseEffect(CoinDetailEffect.ShowMessage(error.toToastMessage(tag = "CoinDetail")))
                    // 仅筛选切换后的首页加载失败（pageIndex=1 且 resolvedFilter≠selectedFilter）时清空列表
                    // （records / total）并置 isLoadFailed，让 Screen 显示失败占位；其余失败保留已加载列表。
                    updateState {
                        // For example, switching from ALL to another filter leaves resolvedFilter
                        // at ALL, so a failed page 1 clears the list. A failed Refresh under the
                        // same filter keeps the list.
                        val isFilterReloadFailure = pageIndex <= 1 && resolvedFilter != selectedFilter
                        copy(
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            records = if (isFilterReloadFailure) emptyList() else records,
                            total = if (isFilterReloadFailure) 0 else total,
                            isLoadFailed = isFilterReloadFailure,
                        )
                    }
                },
                ifRight = { data ->
                    // 账号已切换：只清刷新/加载更多标志，丢弃数据
                    if (snapshot.currentOwner() != requestOwner) {
                        updateState { copy(isRefreshing = false, isLoadingMore = false) }
                        return@fold
                    }
                    // A response for a filter that is no longer selected is dropped.
                    if (state.value.selectedFilter != filter) return@fold
                    updateState {
                        // 非刷新的首页重载、筛选未变且已翻过页：只替换前 firstPageCount 条，保留后续已加载的记录和页码；
                        // Refresh 与其余首页加载按 id 合并；LoadMore（pageIndex>1）追加去重。
                        val filterChanged = !isRefresh && pageIndex <= 1 && this.pageIndex >= 2 && selectedFilter == filter
                        val mergedRecords = when {
                            filterChanged -> {
                                // For example, with firstPageCount 20 and 45 rows loaded, the
                                // first 20 are merged with the fresh page. The other 25 follow,
                                // minus any id the fresh page already holds.
                                val firstPageMerged = mergeById(
                                    previous = records.take(firstPageCount),
                                    next = data.records,
                                    id = { it.id },
                                )
                                val firstPageIds = firstPageMerged.asSequence().map { it.id }.toHashSet()
                                val loadedMore = records.filterNot { it.id in firstPageIds }
                                (firstPageMerged + loadedMore).distinctBy { it.id }
                            }
                            isRefresh || pageIndex <= 1 ->
                                mergeById(
                                    previous = records,
                                    next = data.records,
                                    id = { it.id },
                                )
                            else ->
                                (records + data.records).distinctBy { it.id }
                        }
                        copy(
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            records = mergedRecords,
                            total = data.total,
                            pageIndex = if (filterChanged) this.pageIndex else pageIndex,
                            isLoadFailed = false, // 加载成功清残留失败标志
                            // 首页成功才确认 resolvedFilter：LoadMore 成功不改。
                            resolvedFilter = if (pageIndex <= 1) filter else resolvedFilter,
                        )
                    }
                    // 刷新或首页加载成功后更新首页条数基线（按 id 去重）
                    firstPageCount = when {
                        // The baseline counts unique ids, so a 20-row page with one repeated id
                        // gives 19.
                        isRefresh || pageIndex <= 1 -> data.records.distinctBy { it.id }.size
                        else -> firstPageCount
                    }
                    // 仅"全部"筛选首页成功才写入快照（最多 20 条）
                    if (pageIndex <= 1 && filter == CoinRecordFilter.ALL) {
                        // The snapshot holds at most 20 ALL records, and recordsResolved lets
                        // initialState treat them as a confirmed list.
                        snapshot.updateFor(requestOwner) { snap ->
                            (snap ?: CoinSnap()).copy(
                                records = data.records.take(20).map(CoinRecordSnap::of),
                                total = data.total,
                                recordsResolved = true,
                            )
                        }
                    }
                },
            )
        }
    }

    override fun onCleared() {
        // The snapshot is released before the base class clears.
        snapshot.release()
        super.onCleared()
    }
}
