/*
 * Shows the season tabs of an episode page as a horizontally scrolling row, fed by the
 * EpisodeSeasonsHost that a screen provides through LocalEpisodeSeasons. Each tab is a column
 * holding a one-line label and an optional one-line subtext. The selected tab is drawn in
 * selectedColor with medium weight and cannot be clicked. Tapping any other tab hands its videoId
 * to the host's onSelectSeason, so what a season switch does is decided by the host. Without a
 * provider the default host is used.
 */
package com.yy.myuko.shared.presentation.screen.episode.season

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/** 宿主提供的多季信息；默认 [EpisodeSeasonsHost.None]（不显示季 tab）。 */
internal val LocalEpisodeSeasons: ProvidableCompositionLocal<EpisodeSeasonsHost> =
    staticCompositionLocalOf { EpisodeSeasonsHost.None }

/**
 * 分季 tab：取 [LocalEpisodeSeasons]，不足 2 季时不占位；横向滚动，选中季用 [selectedColor]，
 * 点击未选中的季回调切季。
 */
@Composable
fun SeasonTabRow(
    modifier: Modifier = Modifier,
    textColor: Color = MyukoTheme.colorScheme.textAndIconColorPrimary,
    selectedColor: Color = MyukoTheme.colorScheme.brandColor,
) {
    val seasons = LocalEpisodeSeasons.current
    // The early return emits no layout at all, so the row takes no space; when isVisible is false
    // is decided by the host, not here.
    if (!seasons.isVisible) return
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tabs keep the host's order. The row neither sorts them nor checks that exactly one is
        // selected, so several or none may be highlighted.
        seasons.tabs.forEach { tab ->
            Column(
                modifier = Modifier.clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = !tab.isSelected,
                    onClick = { seasons.onSelectSeason(tab.videoId) },
                ),
                horizontalAlignment = Alignment.Start,
            ) {
                // Both colour and weight follow isSelected, so the selected tab still stands out
                // when the two colours are close.
                Text(
                    text = tab.label,
                    color = if (tab.isSelected) selectedColor else textColor,
                    fontWeight = if (tab.isSelected) FontWeight.Medium else FontWeight.Normal,
                    style = MyukoTheme.typography.bodyMedium,
                    maxLines = 1,
                )
                // An empty subText drops the second line, so tabs in one row can differ in height;
                // the row centres them vertically.
                if (tab.subText.isNotEmpty()) {
                    Text(
                        text = tab.subText,
                        color = MyukoTheme.colorScheme.textAndIconColorAverage,
                        style = MyukoTheme.typography.bodySmall,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
