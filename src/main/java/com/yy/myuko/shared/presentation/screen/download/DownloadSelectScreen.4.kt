/*
 * Lays out the download page body as a vertical column built only from DownloadSelectState, and
 * sends every user event to onAction as a DownloadSelectAction. The banner slot prefers the
 * active-benefit banner over the guide banner. The range bar appears only when there are several
 * pages. The episode area fills the remaining height with an empty message, a grid or a list.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.screen.episode.component.EpisodeDisplayMode
import com.yy.myuko.shared.presentation.screen.episode.component.determineEpisodeDisplayModeByNames
import com.yy.myuko.shared.presentation.screen.episode.widget.NewVipBanner
import com.yy.myuko.shared.presentation.widget.SingleText

/** Source bar, benefit banner, episode range bar and the episode list or grid of the download page. */
@Composable
private fun DownloadPageBody(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = MyukoTheme.paddings.huge),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
    ) {
        SourceBar(state, onAction)
        // The active-benefit flag is checked first, so it wins when both flags are set; when both
        // are false, no banner is shown.
        if (state.showBenefitActive) {
            DownloadBenefitActiveBanner()
        } else if (state.showBenefitGuide) {
            // Tapping the guide banner only requests the quota-exhausted sheet; the sheet itself
            // is not opened here.
            NewVipBanner(
                onClick = { onAction(DownloadSelectAction.ShowQuotaExhaustedSheet) },
                rightButtonText = "观看视频 领取更多下载次数",
                rightTipText = "每日可领取次数有限，先到先得～",
                shape = MyukoTheme.shapes.smallMedium,
            )
        }
        // With zero or one page there is nothing to pick, so the range bar is hidden.
        if (state.episodePages.size > 1) {
            EpisodeRangeBar(
                state.episodePages,
                state.selectedPageIndex,
                state.isEpisodeDesc,
                { onAction(DownloadSelectAction.ToggleEpisodeSort) },
                { pageIndex ->
                    onAction(DownloadSelectAction.SelectEpisodePage(pageIndex))
                },
            )
        }
        // Keyed on visibleEpisodes, the mode is recomputed only when that list changes, not when
        // other state fields change.
        val displayMode = remember(state.visibleEpisodes) {
            determineEpisodeDisplayModeByNames(state.visibleEpisodes.map { it.name })
        }
        when {
            // Emptiness is tested before the display mode, so an empty list always shows the
            // placeholder whatever the mode.
            state.visibleEpisodes.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    SingleText(
                        text = "暂无可下载剧集",
                        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                        style = MyukoTheme.typography.bodyMedium,
                    )
                }
            }

            // weight(1f) lets the episode area take whatever column height the bars and banner
            // leave.
            displayMode == EpisodeDisplayMode.Grid -> {
                DownloadEpisodeGrid(
                    state,
                    onAction,
                    Modifier.weight(1f),
                )
            }

            else -> {
                // Any mode other than Grid falls through to the list.
                DownloadEpisodeList(
                    state,
                    onAction,
                    Modifier.weight(1f),
                )
            }
        }
    }
}
