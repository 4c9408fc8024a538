/*
 * Holds what the subscription screen renders: feed groups, loading and error flags, paging
 * position, cache and staleness markers, and a pending cache-check trigger.
 */
package com.yy.myuko.shared.presentation.screen.subscription

import androidx.compose.runtime.Stable

import com.yy.myuko.shared.data.cache.CacheCheckTrigger
import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedGroup

@Stable
data class SubscriptionUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val groups: List<SubscriptionFeedGroup> = emptyList(),
    val isLoadingMore: Boolean = false,
    val currentPage: Int = 1,
    private val totalPages: Int = 0,
    val isMarkReadPending: Boolean = false,
    val isShowingCache: Boolean = false,
    /**
     * 当前展示的缓存是否过期。
     */
    val isStale: Boolean = false,
    /**
     * 随 state 流出的后台缓存检查信号。
     */
    val checkTrigger: CacheCheckTrigger? = null,
) {
    /**
     * For example, currentPage 1 and totalPages 3 gives true. The default totalPages of 0 keeps it
     * false until a page result sets a count.
     */
    val hasMore: Boolean
        get() = currentPage < totalPages
}
