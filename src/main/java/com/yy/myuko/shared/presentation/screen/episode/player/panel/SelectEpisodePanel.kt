/*
 * Shows the landscape episode picker: a side sheet that holds the shared episode grid with a
 * padded, full-size layout. Episodes come from the catalogue for the selection's player code, and
 * the selection's episode number marks the current one. The back action dismisses the sheet.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.yy.myuko.feature.videoplayer.ui.sheet.SideSheetLayout
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.component.EpisodeGridContent
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel

/** 横屏选集侧栏：列出当前线路 [selection] 的剧集，点选即切集。 */
@Composable
fun SelectEpisodePanel(
    onBack: () -> Unit,
    lineGroup: PlayCatalogUiModel,
    selection: EpisodeSelection,
    onEpisodeSelected: (EpisodeUiItem) -> Unit,
) = SideSheetLayout(onDismissRequest = onBack) {
    // A tap passes the item to onEpisodeSelected only; the panel neither closes itself nor changes
    // the selection.
    EpisodeGridContent(
        episodes = lineGroup.getEpisodes(selection.playerCode),
        currentEpisodeNum = selection.episodeNum,
        onSelectEpisode = onEpisodeSelected,
        modifier = Modifier.fillMaxSize().padding(16.dp),
        title = "选集",
    )
}
