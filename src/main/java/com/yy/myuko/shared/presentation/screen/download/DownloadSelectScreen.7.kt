/*
 * Private building blocks for a download selection screen: a scrollable row of episode range tabs
 * with a sort toggle, a check-or-circle selection mark, and a membership label badge. They hold no
 * state of their own. The expanded range, sort direction and selection all come in as parameters,
 * and taps are only reported back through callbacks, so the caller owns and updates that state.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus
import com.yy.myuko.shared.presentation.membership.rememberEntryMembershipLabel
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Check1
import com.yy.myuko.shared.presentation.res.icon.Circle
import com.yy.myuko.shared.presentation.screen.episode.component.SortToggle
import com.yy.myuko.shared.presentation.widget.SingleText

/**
 * Each inner list of ranges becomes one tab, and a tab's position in the list is the index passed
 * to onRangeSelected.
 */
@Composable
private fun EpisodeRangeBar(
    ranges: List<List<DownloadEpisodeUiItem>>,
    expandedRangeIndex: Int,
    reversed: Boolean,
    onToggleReversed: () -> Unit,
    onRangeSelected: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the scrolling tabs only the width left after the toggle, so SortToggle
        // stays visible however many ranges there are.
        Row(
            modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraLarge),
            verticalAlignment = Alignment.Top,
        ) {
            // The label uses the smallest and largest episode numbers, not the first and last
            // items, so a range holding 12, 3 and 7 reads "3-12". An empty range is skipped but
            // still uses up its index, so later tabs keep indices that match ranges.
            ranges.forEachIndexed { index, range ->
                val start = range.minOfOrNull { it.episodeNumber } ?: return@forEachIndexed
                val end = range.maxOfOrNull { it.episodeNumber } ?: return@forEachIndexed
                SingleText(
                    text = "$start-$end",
                    style = MyukoTheme.typography.bodySmall,
                    color =
                        if (index == expandedRangeIndex) {
                            MyukoTheme.colorScheme.brandColor
                        } else {
                            MyukoTheme.colorScheme.textAndIconColorAverage
                        },
                    fontWeight = if (index == expandedRangeIndex) FontWeight.Medium else FontWeight.Normal,
                    modifier =
                        Modifier.clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            enabled = true,
                            onClick = { onRangeSelected(index) },
                        ),
                )
            }
        }
        SortToggle(
            reversed = reversed,
            onToggle = onToggleReversed,
        )
    }
}

// Progress of a status that is known to be Downloading.
private fun downloadStatusIndicatorProgress(status: EpisodeDownloadStatus): Float =
    (status as EpisodeDownloadStatus.Downloading).progress

@Composable
private fun EpisodeSelectionIndicator(
    isSelected: Boolean,
    modifier: Modifier = Modifier,
) {
    // The icon is decorative with no content description. Color.Unspecified leaves Check1 in its
    // own vector colors, while the unselected Circle is tinted with the disabled color.
    Icon(
        imageVector = if (isSelected) AppIcons.Check1 else AppIcons.circle,
        contentDescription = null,
        modifier = modifier.size(MyukoTheme.paddings.huge),
        tint =
            if (isSelected) {
                Color.Unspecified
            } else {
                MyukoTheme.colorScheme.textAndIconColorDisabled
            },
    )
}

@Composable
private fun EpisodeVipLabel(modifier: Modifier = Modifier) {
    // When rememberEntryMembershipLabel returns null the badge falls back to "VIP". The background
    // is applied before padding, so the container color also fills the horizontal padding.
    SingleText(
        text = rememberEntryMembershipLabel() ?: "VIP",
        style = MyukoTheme.typography.labelSmall,
        color = MyukoTheme.colorScheme.brandColor,
        modifier =
            modifier
                .background(
                    color = MyukoTheme.colorScheme.brandColorContainer,
                    shape = MyukoTheme.shapes.extraSmall,
                ).padding(horizontal = MyukoTheme.paddings.extraSmall),
    )
}
