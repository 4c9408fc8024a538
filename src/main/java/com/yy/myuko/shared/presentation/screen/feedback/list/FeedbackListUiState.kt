/*
 * Holds what the feedback list screen shows, together with the paging counters that decide whether
 * more pages can load.
 */
package com.yy.myuko.shared.presentation.screen.feedback.list

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.feedback.model.FeedbackRecord

@Stable
data class FeedbackListUiState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val items: List<FeedbackRecord> = emptyList(),
    val isLoadingMore: Boolean = false,
    private val total: Int = 0,
    val loadedCount: Int = 0,
    val pageIndex: Int = 1,
) {
    /**
     * For example, with total 25 and loadedCount 10 this is true; at the defaults (0 < 0) it is
     * false.
     */
    val hasMore: Boolean get() = loadedCount < total
}
