/*
 * Renders the download selection screen's bottom action bar and its per-episode cells. The bar
 * reads a DownloadSelectState and reports every tap as a DownloadSelectAction through onAction, so
 * state changes happen only where those actions are handled. Each cell works out its colors, font
 * weight, semantics and overlays from the episode item, its download status and the selection
 * flags passed in. Cells pass taps to onClick without checking availability. The compact flag
 * switches a cell between a centered one-line name with corner overlays and a full row with
 * indicators, a wrapped name and a trailing VIP label.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.download.model.EpisodeDownloadStatus
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Check1
import com.yy.myuko.shared.presentation.widget.SingleText

/**
 * Places the select-all control and the batch-download target on the left and the cache-list entry
 * with its count badge on the right, and turns each tap into one action sent to onAction.
 */
@Composable
private fun DownloadBottomBar(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The inner row has weight 1f, so it takes all leftover width and pushes the badged cache
    // entry to the end edge.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
        ) {
            Box(
                modifier = Modifier
                    .semantics {
                        role = Role.Checkbox
                        selected = state.isCurrentPageFullySelected()
                        contentDescription = "全选当前分页"
                    }
                    .clickable { onAction(DownloadSelectAction.ToggleSelectAll) },
            ) {
                // Uses the same page-selection check as the semantics, so what is drawn always
                // matches what is announced.
                EpisodeSelectionIndicator(selected = state.isCurrentPageFullySelected())
            }
            Box(modifier = Modifier.clickable { onAction(DownloadSelectAction.RequestBatchDownload) })
        }
        // The whole badged box is clickable and opens the cache list whatever the count is.
        BadgedBox(
            badge = {
                if (state.cachingBadgeCount > 0) {
                    // The badge is composed only when cachingBadgeCount is positive, so zero shows
                    // nothing and a count of 3 shows the text "3".
                    Badge {
                        SingleText(
                            text = state.cachingBadgeCount.toString(),
                            color = MyukoTheme.colorScheme.textAndIconColorAnti,
                            style = MyukoTheme.typography.labelSmall,
                        )
                    }
                }
            },
            modifier = Modifier.clickable { onAction(DownloadSelectAction.NavigateToCacheList) },
        ) {}
    }
}

/**
 * Draws one episode cell from two derived flags: highlight, meaning selected or any status other
 * than None, and unavailability, meaning a source problem or forceDisabled.
 */
@Composable
private fun DownloadEpisodeCell(
    item: DownloadEpisodeUiItem,
    status: EpisodeDownloadStatus,
    selectable: Boolean,
    selected: Boolean,
    compact: Boolean,
    forceDisabled: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 选中由品牌色高亮态体现。
    val isNotCached = status == EpisodeDownloadStatus.None
    // The source counts as unavailable if any one of these holds: sourceAvailable is false, a
    // rejectionReason is set, or ijkUnsupported is true.
    val isSourceUnavailable = !(item.sourceAvailable &&
        item.rejectionReason == null &&
        !item.ijkUnsupported)
    // forceDisabled only dims colors, because the status indicators below still receive
    // isSourceUnavailable, so a force-disabled episode with a usable source keeps its normal
    // status icon.
    val isUnavailable = isSourceUnavailable || forceDisabled
    // 已选(未缓存) 与 已缓存 统一高亮，仅未选且未缓存为默认态。
    val isHighlighted = selected || !isNotCached

    // Highlight takes priority for the background, so a cached episode with an unavailable source
    // still gets brandColorContainer, while an unselected, uncached, unavailable one gets the
    // secondary page color at 60% alpha.
    val containerColor = when {
        isHighlighted -> MyukoTheme.colorScheme.brandColorContainer
        !isUnavailable -> MyukoTheme.colorScheme.bgColorSecondaryPage
        else -> MyukoTheme.colorScheme.bgColorSecondaryPage.copy(alpha = 0.6f)
    }
    // Unavailability takes priority for text and icons, the reverse of the background order, so
    // that cached but unavailable episode pairs a brand background with disabled-colored text.
    val contentColor = when {
        isUnavailable -> MyukoTheme.colorScheme.textAndIconColorDisabled
        isHighlighted -> MyukoTheme.colorScheme.brandColor
        else -> MyukoTheme.colorScheme.textAndIconColorPrimary
    }
    // The 1dp border is always drawn but stays transparent unless the cell is highlighted.
    val borderColor = if (isHighlighted) MyukoTheme.colorScheme.brandColor else Color.Transparent
    // 记住语义 lambda，状态不变时复用同一实例。
    val cellSemantics: SemanticsPropertyReceiver.() -> Unit = remember(selectable, selected, item, status) {
        {
            // Selectable cells are announced as checkboxes and all others as buttons, and both
            // carry the selected flag.
            role = if (selectable) Role.Checkbox else Role.Button
            this.selected = selected
            contentDescription = buildEpisodeDescription(item, status, selected)
        }
    }
    // The cell is clipped to the small shape before the background and border are applied, so both
    // follow its rounded outline, and the click indication is the focus-ring-only one from
    // LocalFocusRingOnlyIndication.
    Box(
        modifier = modifier
            .clip(MyukoTheme.shapes.small)
            .background(containerColor)
            .border(1.dp, borderColor, MyukoTheme.shapes.small)
            .semantics(properties = cellSemantics)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                enabled = true,
                onClick = onClick,
                onClickLabel = null,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The compact layout shows only the centered one-line name here and adds its indicators as
        // corner overlays further down.
        if (compact) {
            SingleText(
                text = item.name, color = contentColor,
                style = MyukoTheme.typography.bodySmall,
                modifier = Modifier.align(Alignment.Center).padding(
                    horizontal = MyukoTheme.paddings.small, vertical = MyukoTheme.paddings.huge
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (isHighlighted) FontWeight.Medium else FontWeight.Normal
            )
        } else {
            // The full layout puts the selection indicator, status indicator, name and VIP label
            // in one row, and the name's weight 1f lets it take the remaining width.
            Row(
                modifier = Modifier.align(Alignment.CenterStart).fillMaxWidth().padding(
                    horizontal = MyukoTheme.paddings.large, vertical = MyukoTheme.paddings.mediumLarge
                ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small)
            ) {
                // The selection indicator appears only for selectable cells, so non-selectable
                // rows begin with the status indicator.
                if (selectable) {
                    EpisodeSelectionIndicator(selected = selected)
                }
                // This indicator is passed isSourceUnavailable, not isUnavailable.
                DownloadStatusIndicator(status = status, unavailable = isSourceUnavailable)
                SingleText(
                    text = item.name, color = contentColor,
                    style = MyukoTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f), maxLines = Int.MAX_VALUE,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = if (isHighlighted) FontWeight.Medium else FontWeight.Normal
                )
                // In the full layout the VIP label trails the name.
                if (item.isVip) EpisodeVipLabel()
            }
        }

        // In compact mode the status indicator sits in the bottom-end corner with extraSmall
        // insets.
        if (compact) {
            DownloadStatusIndicator(
                status = status, unavailable = isSourceUnavailable,
                modifier = Modifier.align(Alignment.BottomEnd).padding(
                    start = 0.dp, top = 0.dp, end = MyukoTheme.paddings.extraSmall,
                    bottom = MyukoTheme.paddings.extraSmall
                )
            )
        }

        // 紧凑模式下选中时在右下角显示 ✓。
        if (selectable && compact && selected) {
            // Uses the same corner and padding as the compact status indicator, and because it is
            // declared later in the Box it is drawn on top of it.
            Icon(
                imageVector = AppIcons.Check1,
                contentDescription = null,
                modifier = Modifier.align(Alignment.BottomEnd).padding(
                    start = 0.dp, top = 0.dp, end = MyukoTheme.paddings.extraSmall,
                    bottom = MyukoTheme.paddings.extraSmall
                ).size(MyukoTheme.paddings.huge),
                tint = Color.Unspecified,
            )
        }
        // In compact mode the VIP label moves to the top-end corner instead of trailing the name.
        if (item.isVip && compact) {
            EpisodeVipLabel(modifier = Modifier.align(Alignment.TopEnd))
        }
    }
}
