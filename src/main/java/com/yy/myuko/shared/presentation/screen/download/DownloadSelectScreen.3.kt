/*
 * Renders the download-select screen's episodes as either an adaptive grid or a single-column
 * list. Both are driven by the same DownloadSelectState and report user intent through onAction.
 * Each layout keeps a map from episode number to that cell's bounds in root coordinates, filled by
 * every cell's onGloballyPositioned callback. The dragSelectEpisodes modifier reads this map to
 * turn a drag into an UpdateEpisodeSelectionRange action, while taps go through
 * dispatchEpisodeClick. The map is recreated whenever visibleEpisodes changes, so bounds recorded
 * for an earlier episode set are discarded.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.lazy.distinctItems
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

// ── Episode Grid ──────────────────────────────────────────────────────────────

@Composable
private fun DownloadEpisodeGrid(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Bounds of each visible episode in root coordinates, used for drag selection.
    val episodeBounds = remember(state.visibleEpisodes) { mutableStateMapOf<Int, Rect>() }
    // The drag modifier sits on the grid itself so one gesture can sweep across many cells, and it
    // is enabled only in multi-select mode. Adaptive columns fit as many cells of at least
    // EpisodeGridCellMinSize as the width allows; ignoring spacing, a 400dp width gives five 80dp
    // columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = EpisodeGridCellMinSize),
        modifier = modifier.fillMaxWidth().dragSelectEpisodes(
            enabled = state.isMultiSelect,
            episodeBounds = episodeBounds,
            selectedEpisodes = state.selectedEpisodeNumbers,
            onDragSelect = remember(onAction) {
                { start, end, selected ->
                    onAction(DownloadSelectAction.UpdateEpisodeSelectionRange(start, end, selected))
                }
            },
        ),
        contentPadding = PaddingValues(bottom = MyukoTheme.paddings.medium),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        // Each cell writes its bounds under its episode number, so two items with the same episode
        // number would share one map entry. Entries are never removed here, so cells scrolled out
        // of view keep their last recorded bounds until the map is recreated. The click lambda is
        // keyed on the whole state, so it is rebuilt whenever any part of the state changes.
        distinctItems(
            items = state.visibleEpisodes,
            key = { item: DownloadEpisodeUiItem -> item.key },
        ) { episode ->
            DownloadEpisodeCell(
                item = episode,
                statusType = state.getEpisodeStatus(episode.episodeNumber),
                isSelectionMode = state.isMultiSelect,
                isSelected = state.selectedEpisodeNumbers.contains(episode.episodeNumber),
                isGridLayout = true,
                isCappedBySelectionLimit = state.isCappedBySelectionLimit(episode.episodeNumber),
                onClick = remember(state, episode, onAction) {
                    { dispatchEpisodeClick(state, episode, onAction) }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minWidth = 48.dp, maxWidth = 160.dp)
                    .testTag("download_episode_${episode.episodeNumber}")
                    .onGloballyPositioned { coordinates ->
                        episodeBounds[episode.episodeNumber] = coordinates.boundsInRoot()
                    },
            )
        }
    }
}

// ── Episode List ──────────────────────────────────────────────────────────────

@Composable
private fun DownloadEpisodeList(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Bounds of each visible episode in root coordinates, used for drag selection.
    val episodeBounds = remember(state.visibleEpisodes) { mutableStateMapOf<Int, Rect>() }
    // Same wiring as the grid: one drag modifier on the container and a bounds map rebuilt with
    // visibleEpisodes. It sets no horizontal arrangement because there is only one column.
    LazyColumn(
        modifier = modifier.fillMaxWidth().dragSelectEpisodes(
            enabled = state.isMultiSelect,
            episodeBounds = episodeBounds,
            selectedEpisodes = state.selectedEpisodeNumbers,
            onDragSelect = remember(onAction) {
                { start, end, selected ->
                    onAction(DownloadSelectAction.UpdateEpisodeSelectionRange(start, end, selected))
                }
            },
        ),
        contentPadding = PaddingValues(bottom = MyukoTheme.paddings.medium),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        // List cells pass isGridLayout false and span the full width with no size clamp, unlike
        // grid cells, which are held between 48dp and 160dp wide inside their column.
        distinctItems(
            items = state.visibleEpisodes,
            key = { item: DownloadEpisodeUiItem -> item.key },
        ) { episode ->
            DownloadEpisodeCell(
                item = episode,
                statusType = state.getEpisodeStatus(episode.episodeNumber),
                isSelectionMode = state.isMultiSelect,
                isSelected = state.selectedEpisodeNumbers.contains(episode.episodeNumber),
                isGridLayout = false,
                isCappedBySelectionLimit = state.isCappedBySelectionLimit(episode.episodeNumber),
                onClick = remember(state, episode, onAction) {
                    { dispatchEpisodeClick(state, episode, onAction) }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("download_episode_${episode.episodeNumber}")
                    .onGloballyPositioned { coordinates ->
                        episodeBounds[episode.episodeNumber] = coordinates.boundsInRoot()
                    },
            )
        }
    }
}

/**
 * The adaptive grid's minimum column width. It sits inside the 48–160dp range that sizeIn allows
 * each grid cell.
 */
private val EpisodeGridCellMinSize = 72.dp
