/*
 * Draws the quality picker used when choosing a download quality. QualityRow renders one
 * DownloadQualityOption as a tappable row, and QualitySelectSheet hosts the sheet content in a
 * VerticalPanelSheet. Selection, dismissal and the action are never handled here; they go back out
 * through the callbacks.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.download.model.DownloadQualityOption
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.presentation.membership.displayMembershipLabel
import com.yy.myuko.shared.presentation.membership.rememberQualityMembershipLevel
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Check1
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.MemberAccessLabel
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPanelSheet
import com.yy.myuko.shared.presentation.widget.SingleText

/**
 * Marks the selected row with a leading check icon, brand-coloured medium-weight text and, for
 * VIP-only qualities, a membership label pushed to the trailing edge.
 */
@Composable
private fun QualityRow(
    option: DownloadQualityOption,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // The clickable modifier comes before padding, so the padded area is part of the tap target;
    // with a null interactionSource, the only visual feedback is the LocalFocusRingOnlyIndication
    // indication.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onClick,
            )
            .padding(
                horizontal = MyukoTheme.paddings.large,
                vertical = MyukoTheme.paddings.huge,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its gap are emitted only when selected, so no space is reserved on other
        // rows and the selected row's text starts further right.
        if (isSelected) {
            // Color.Unspecified leaves the check vector untinted, drawn in its own colours.
            Icon(
                imageVector = AppIcons.Check1,
                contentDescription = "当前清晰度",
                modifier = Modifier.size(MyukoTheme.paddings.huge),
                tint = Color.Unspecified,
            )
            Spacer(modifier = Modifier.width(MyukoTheme.paddings.medium))
        }

        SingleText(
            text = option.quality.display,
            style = MyukoTheme.typography.bodyMedium,
            color = if (isSelected) {
                MyukoTheme.colorScheme.brandColor
            } else {
                MyukoTheme.colorScheme.textAndIconColorPrimary
            },
            fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
        )
        // This weighted spacer takes all leftover width, pushing the membership label to the end
        // of the row.
        Spacer(modifier = Modifier.weight(1f))
        if (option.quality.isVipOnly) {
            // Keeps a minimum gap from the text when the weighted spacer has shrunk to zero width.
            Spacer(modifier = Modifier.width(MyukoTheme.paddings.extraSmall))
            // The level comes from the quality code plus its explicit required level id; when no
            // level resolves, the null passes through as levelLabel.
            MemberAccessLabel(
                levelLabel = rememberQualityMembershipLevel(
                    qualityCode = option.quality.code,
                    explicitRequiredLevelId = option.quality.requiredLevelId,
                )?.displayMembershipLabel(),
            )
        }
    }
}

// ─────────────────────────────────────────────────
// Quality selection sheet
// ─────────────────────────────────────────────────

@Composable
private fun QualitySelectSheet(
    state: QualitySheetState,
    onDismiss: () -> Unit,
    onSelect: (VideoQuality) -> Unit,
    onAction: () -> Unit,
) {
    // The content lambda ignores the sheet's parameter and forwards state, onSelect and onAction
    // unchanged to qualitySelectSheetContent.
    VerticalPanelSheet(
        true,
        onDismiss = onDismiss,
        backgroundColor = MyukoTheme.colorScheme.bgColorPage,
    ) { _ ->
        qualitySelectSheetContent(
            state = state,
            onAction = onAction,
            onSelect = onSelect,
        )
    }
}
