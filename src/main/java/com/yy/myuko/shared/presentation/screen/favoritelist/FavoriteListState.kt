/*
 * Holds the favourite list screen's state as one immutable value: the loaded items and paging, the
 * loading flags, the cache and staleness markers, and the batch-edit selection. Two top-level
 * checks read it to decide reconnect refreshes: one says whether a refresh is worth doing, the
 * other whether other work should hold it back.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import com.yy.myuko.business.base.domain.PageInfo
import com.yy.myuko.shared.domain.favorite.model.FavoriteItem

/** 收藏列表页状态。 */
data class FavoriteListState(
    val items: List<FavoriteItem> = emptyList(),
    val pageInfo: PageInfo = PageInfo(total = 0, pages = 0),
    val pageIndex: Int = 0,
    val isLoading: Boolean = true,
    val isPullToRefresh: Boolean = false,
    val isSilentRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isLoadMoreFailed: Boolean = false,
    val errorMessage: String? = null,
    // 当前列表来自本地缓存；首页网络成功后清除
    val isShowingCache: Boolean = false,
    // 缓存展示中静默刷新失败：内容可能过期
    val isStale: Boolean = false,
    val isSwitchingAccount: Boolean = false,
    // 每次静默刷新成功自增，列表据此恢复滚动位置
    val silentRefreshSeq: Int = 0,
    val isInBatchEditMode: Boolean = false,
    val selectedItems: Set<FavoriteItem> = emptySet(),
    val isConfirmingBatchDelete: Boolean = false,
    val isBatchDeleting: Boolean = false,
) {
    /**
     * True while the loaded index is below the page count: pageIndex 2 with 3 pages gives true,
     * and the default 0 with 0 gives false.
     */
    val hasMore: Boolean get() = pageIndex < pageInfo.pages

    /**
     * Compares sizes only, so an empty list is never all selected.
     */
    val isAllSelected: Boolean get() = items.isNotEmpty() && selectedItems.size == items.size
}

/** 重连后是否值得静默刷新：列表还是缓存、已过期，或首页失败还没有内容。 */
internal fun needsReconnectRefresh(state: FavoriteListState): Boolean =
    state.isShowingCache || state.isStale || (state.items.isEmpty() && state.errorMessage != null)

/** 其它加载、删除或编辑进行中时不因重连刷新。 */
internal fun isReconnectBlocked(state: FavoriteListState): Boolean =
    state.isLoading || state.isPullToRefresh || state.isLoadingMore || state.isBatchDeleting || state.isInBatchEditMode
