/*
 * Holds the play history screen's UI state: the loaded items, the loading, refresh, edit and
 * delete flags, the selected keys and the paging position. The date groups, the more-pages flag
 * and the selection status are derived getters recomputed on every access, so an update only
 * replaces the stored fields through copy.
 */
package com.yy.myuko.shared.presentation.screen.history

import androidx.compose.runtime.Stable
import com.yy.myuko.business.base.domain.PageInfo
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.presentation.widget.formatDateGroup

@Stable
data class HistoryState(
    /** 原始数据列表 */
    val historyItems: List<PlayHistory> = emptyList(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isEditing: Boolean = false,
    val isDeleting: Boolean = false,
    val selectedKeys: Set<String> = emptySet(),
    val pageIndex: Int = 1,
    val pageSize: Int = 20,
    val pageInfo: PageInfo? = null,
    val isLoadingMore: Boolean = false,
    /** 离线/本地模式 */
    val isLocalMode: Boolean = false,
    /** 远端拉取失败提示 */
    val errorText: String? = null,
    /** 加载更多失败标记 */
    val isLoadMoreFailed: Boolean = false,
    /** 静默刷新序列号 */
    val silentRefreshSeq: Int = 0,
) {
    /** 按 updatedAt 日期分组的视图，随 historyItems 派生 */
    val groupedHistory: List<Pair<String, List<PlayHistory>>>
        get() = historyItems.groupBy { item -> formatDateGroup(item.updatedAt) }.toList()

    /**
     * More pages remain only when pageInfo exists and pageIndex is below its page count. With
     * pages = 3, pageIndex 2 gives true and pageIndex 3 gives false. A null pageInfo gives false,
     * which also makes isClearAllSelection false.
     */
    val hasMoreHistory: Boolean
        get() = pageInfo != null && pageIndex < pageInfo.pages

    /** 是否有选中项 */
    val hasSelection: Boolean
        get() = selectedKeys.isNotEmpty()

    /** 全选：已选数量是否等于当前已加载的历史条数 */
    val isAllSelected: Boolean
        get() = historyItems.isNotEmpty() && selectedKeys.size == historyItems.size

    /** 全选且仍有更多历史时，视为清空全部 */
    val isClearAllSelection: Boolean
        get() = isAllSelected && hasMoreHistory
}
