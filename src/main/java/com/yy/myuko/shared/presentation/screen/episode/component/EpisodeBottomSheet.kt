/*
 * Shows the episode-picker sheet only while `visible` is true. It has a header row with the picker
 * title and an optional status label, above an episode grid that fills the rest of a sheet capped
 * at 60% height. The caller owns both visibility and selection. The sheet only forwards dismiss
 * requests and episode picks, and passes `selectedIndex` straight to the grid as the current
 * episode.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.MyukoModalBottomSheet
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.widget.SingleText

/**
 * 详情页的选集弹层：标题「选集」与更新状态，下面是 [EpisodeGridContent]。
 * 状态文案为空时，已完结的剧显示「已完结」。[visible] 为 false 时不显示。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EpisodeBottomSheet(
    visible: Boolean,
    episodes: List<EpisodeUiItem>,
    selectedIndex: Int,
    statusText: String?,
    isFinished: Boolean,
    onDismiss: () -> Unit,
    onSelectEpisode: (EpisodeUiItem) -> Unit,
) {
    // Returning before any composable is called leaves nothing in the composition, so hiding
    // removes the whole sheet; the caller shows it again by setting `visible` back to true.
    if (!visible) return
    // A null or blank status falls back to the finished label only for finished shows; e.g.
    // statusText "  " with isFinished false gives null, so the header shows the title alone.
    val status = statusText?.takeIf { it.isNotBlank() } ?: if (isFinished) "已完结" else null
    // Dismiss requests go straight to `onDismiss`; the test tag lets UI tests find the sheet.
    MyukoModalBottomSheet(onDismissRequest = onDismiss, modifier = Modifier.testTag("episode_bottom_sheet")) {
        // `fillMaxHeight(0.6f)` caps the content at 60% of the height the sheet offers, and the
        // grid below takes whatever the header leaves through `weight(1f)`.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.6f)
                .padding(horizontal = MyukoTheme.paddings.huge),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = MyukoTheme.paddings.medium),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SingleText(text = "选集", style = MyukoTheme.typography.titleMedium)
                // The spacer and the status text are added together, so no trailing gap is left
                // when there is no status.
                if (status != null) {
                    Spacer(Modifier.width(MyukoTheme.paddings.medium))
                    SingleText(
                        text = status,
                        style = MyukoTheme.typography.bodySmall,
                        color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    )
                }
            }
            // [selectedIndex] is the playing episode's number, as the layouts hand it.
            EpisodeGridContent(
                episodes = episodes,
                currentEpisodeNum = selectedIndex,
                onSelectEpisode = onSelectEpisode,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
    }
}
