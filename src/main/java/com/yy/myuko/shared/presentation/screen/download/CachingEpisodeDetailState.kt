/*
 * Immutable screen state for a list of episodes being cached, from which bulk-action, selection,
 * deletion and empty-list flags are derived on every read.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.runtime.Stable

@Stable
data class CachingEpisodeDetailState(
    val episodes: List<CachingEpisodeUi> = emptyList(),
    val isEditing: Boolean = false,
    val selectedEpisodeIds: Set<Long> = emptySet(),
    val isLoading: Boolean = true,
    val retryingPartIds: Set<Long> = emptySet(),
    val deletingPartIds: Set<Long> = emptySet(),
    val downloadConcurrency: DownloadConcurrencyUi = DownloadConcurrencyUi.Loading,
    val isDownloadConcurrencySheetVisible: Boolean = false,
    val isDownloadConcurrencyPending: Boolean = false,
    val isDownloadConcurrencyHidden: Boolean = false,
    val isBatchOrderUnavailable: Boolean = false,
    val storageFooterText: String? = null,
) {
    /**
     * Null while loading or editing; otherwise chosen by cachingBulkActionOf from the current
     * episodes.
     */
    val bulkAction: CachingBulkAction?
        get() = if (isLoading || isEditing) {
            null
        } else {
            cachingBulkActionOf(episodes)
        }

    val hasSelection: Boolean
        get() = selectedEpisodeIds.isNotEmpty()

    /**
     * Compares counts only, so it holds only while selected ids are a subset of episode ids; an
     * empty list is never all-selected.
     */
    val isAllSelected: Boolean
        get() = episodes.isNotEmpty() && selectedEpisodeIds.size == episodes.size

    val isDeleting: Boolean
        get() = deletingPartIds.isNotEmpty()

    /**
     * Stays false during loading, so the initial empty list does not count as empty.
     */
    val isEmpty: Boolean
        get() = !isLoading && episodes.isEmpty()
}
