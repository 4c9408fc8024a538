/*
 * Holds the cache list screen's state, the selection helpers derived from it, and the screen's
 * one-off effects.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.runtime.Stable

/** 缓存列表页状态：正在缓存卡片、已缓存影片与编辑态选择。 */
@Stable
data class CacheListState(
    val isLoading: Boolean = true,
    val cachingSummary: CachingSummaryUi? = null,
    val videoItems: List<CacheVideoItem> = emptyList(),
    val isEditing: Boolean = false,
    val selectedVideoIds: Set<Long> = emptySet(),
    val cachingBulkAction: CachingBulkAction? = null,
    val storageFooterText: String? = null,
) {
    val hasSelection: Boolean get() = selectedVideoIds.isNotEmpty()

    /**
     * Counts the ids in the set, which may include ids that are no longer in videoItems.
     */
    val selectedCount: Int get() = selectedVideoIds.size

    /** An empty list is never all selected. */
    val isAllSelected: Boolean
        get() = videoItems.isNotEmpty() && videoItems.all { it.videoId in selectedVideoIds }
}

/**
 * One-off events for the cache list: a message, playback or downloaded-episode navigation by video
 * id, opening the caching detail screen, and the delete confirmation.
 */
sealed interface CacheListEffect {
    data class ShowMessage(val message: String) : CacheListEffect

    data class PlayVideo(val videoId: Long) : CacheListEffect

    data class NavigateToDownloadedEpisodeDetail(val videoId: Long) : CacheListEffect

    data object NavigateToCachingEpisodeDetail : CacheListEffect

    data object ShowDeleteConfirmDialog : CacheListEffect
}
