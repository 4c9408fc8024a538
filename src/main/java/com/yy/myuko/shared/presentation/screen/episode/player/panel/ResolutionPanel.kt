/*
 * Shows a side sheet for choosing playback quality, with an icon-and-title header, an optional
 * automatic row, then one row per entry in qualities. Each quality row's membership label comes
 * from the quality's code and required level id, and its "too heavy" flag compares the quality
 * against the remembered decode capability. Any row click runs its callback and then
 * onDismissRequest, so choosing an option also closes the sheet.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.videoplayer.ui.sheet.SideSheetLayout
import com.yy.myuko.shared.presentation.membership.displayMembershipLabel
import com.yy.myuko.shared.presentation.membership.rememberQualityMembershipLevel
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlayResolution
import com.yy.myuko.shared.presentation.screen.episode.AutoQualityMenuItem
import com.yy.myuko.shared.presentation.screen.episode.component.isTooHeavy
import com.yy.myuko.shared.presentation.screen.episode.component.rememberDecodeCapability
import com.yy.myuko.shared.presentation.screen.episode.model.QualityOptionUiModel

@Composable
fun ResolutionPanel(
    onDismissRequest: () -> Unit,
    qualities: List<QualityOptionUiModel> = emptyList(),
    selectedIndex: Int = 0,
    autoItem: AutoQualityMenuItem? = null,
    onAutoClick: () -> Unit = {},
    onQualityClick: (QualityOptionUiModel) -> Unit = {},
) {
    // Read once per composition and shared by every row's isTooHeavy check below.
    val capability = rememberDecodeCapability()
    SideSheetLayout(
        onDismissRequest = onDismissRequest,
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(top = MyukoTheme.paddings.extraColossal)
                .padding(start = (64 + 32 + 16).dp, end = 58.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // No content description because the title text beside it carries the meaning.
                Icon(imageVector = AppIcons.PlayResolution, contentDescription = null, tint = Color.White)
                Spacer(Modifier.width(MyukoTheme.paddings.extraSmall))
                Text(text = "视频清晰度", color = Color.White, style = MyukoTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(MyukoTheme.paddings.extraLarge))

            // The automatic row needs both an autoItem and at least one quality, so an empty list
            // hides it even when autoItem is given.
            if (autoItem != null && qualities.isNotEmpty()) {
                PanelRow(
                    label = autoItem.label,
                    selected = autoItem.selected,
                    onClick = { onAutoClick(); onDismissRequest() },
                )
                Spacer(Modifier.height(MyukoTheme.paddings.medium))
            }

            qualities.forEachIndexed { index, optionUi ->
                val qualityLevel = rememberQualityMembershipLevel(
                    qualityCode = optionUi.quality.code,
                    explicitMinimumLevelId = optionUi.quality.requiredLevelId,
                )
                // Exactly one row is marked when selectedIndex is between 0 and size - 1. With the
                // default of 0 the first row is marked, and an out-of-range value such as -1 marks
                // none.
                PanelRow(
                    label = optionUi.quality.display,
                    isVipOnly = optionUi.quality.isVipOnly,
                    membershipLabel = qualityLevel?.displayMembershipLabel(),
                    selected = index == selectedIndex,
                    isTooHeavy = isTooHeavy(capability, optionUi.quality),
                    onClick = { onQualityClick(qualities[index]); onDismissRequest() },
                )
                // This gap follows every row, including the last one.
                Spacer(Modifier.height(MyukoTheme.paddings.medium))
            }
        }
    }
}
