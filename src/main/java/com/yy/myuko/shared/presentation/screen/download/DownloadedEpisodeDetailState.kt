/*
 * Holds the detail screen's data, edit mode and selection, and derives selection and empty-state
 * flags from them.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.runtime.Stable

@Stable
data class DownloadedEpisodeDetailState(
    val videoId: Long = 0L,
    val videoTitle: String = "",
    val coverUrl: String = "",
    val episodes: List<DownloadedEpisodeUi> = emptyList(),
    val isEditing: Boolean = false,
    val selectedEpisodeIds: Set<Long> = emptySet(),
    val isLoading: Boolean = true,
    val isDeleting: Boolean = false,
) {
    val hasSelection: Boolean get() = selectedEpisodeIds.isNotEmpty()
    /**
     * Compares only counts: 3 episodes with 3 selected ids is true, and an empty list is never all
     * selected.
     */
    val isAllSelected: Boolean get() = episodes.isNotEmpty() && selectedEpisodeIds.size == episodes.size
    /**
     * False while loading, which is the default, so empty content appears only after loading ends.
     */
    val isEmpty: Boolean get() = !isLoading && episodes.isEmpty()
}
