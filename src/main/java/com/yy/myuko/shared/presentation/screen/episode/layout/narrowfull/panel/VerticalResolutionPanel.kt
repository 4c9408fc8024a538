/*
 * Renders a video-quality picker inside a vertical bottom sheet. The outer composable turns the
 * option models into plain qualities, finds the selected code from an index, and wraps each
 * selection callback so the sheet hides after the caller is notified. The content composable lists
 * an optional auto entry, then one checkable row per quality, highlighting the row whose code
 * matches case-insensitively. Rows get a tag when the device's decode capability marks a quality
 * too heavy, and a membership label when the quality is member-only.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.membership.displayMembershipLabel
import com.yy.myuko.shared.presentation.membership.rememberQualityMembershipLevel
import com.yy.myuko.shared.presentation.screen.episode.AutoQualityMenuItem
import com.yy.myuko.shared.presentation.screen.episode.component.TooHeavyQualityTag
import com.yy.myuko.shared.presentation.screen.episode.component.isTooHeavy
import com.yy.myuko.shared.presentation.screen.episode.component.rememberDecodeCapability
import com.yy.myuko.shared.presentation.screen.episode.model.QualityOptionUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi

@Composable
fun VerticalResolutionPanel(
    visible: Boolean,
    qualityOptions: List<QualityOptionUiModel>,
    selectedIndex: Int,
    onDismissRequest: () -> Unit,
    onSelectQuality: (VideoQualityUi) -> Unit,
    modifier: Modifier = Modifier,
    skipPartiallyExpanded: Boolean = false,
    autoItem: AutoQualityMenuItem? = null,
    onAutoSelect: () -> Unit = {}
) {
    // VerticalPanelSheet hands a hideSheet function to its content; each selection below calls the
    // caller's callback first and only then hides the sheet, passing an empty completion block.
    VerticalPanelSheet(
        visible = visible,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        skipPartiallyExpanded = skipPartiallyExpanded
    ) { hideSheet ->
        val qualities = qualityOptions.map { it.quality }
        // getOrNull makes an out-of-range or negative selectedIndex yield a null code, so no
        // quality row is highlighted; for example, index 5 with three options selects nothing.
        VerticalResolutionPanelContent(
            qualities = qualities,
            selectedCode = qualityOptions.getOrNull(selectedIndex)?.quality?.code,
            onSelectQuality = { quality ->
                onSelectQuality(quality)
                hideSheet {}
            },
            autoItem = autoItem,
            onAutoSelect = {
                onAutoSelect()
                hideSheet {}
            }
        )
    }
}

@Composable
fun VerticalResolutionPanelContent(
    qualities: List<VideoQualityUi>,
    selectedCode: String?,
    onSelectQuality: (VideoQualityUi) -> Unit,
    modifier: Modifier = Modifier,
    autoItem: AutoQualityMenuItem? = null,
    onAutoSelect: () -> Unit = {}
) {
    val colorScheme = MyukoTheme.colorScheme
    // Read once for the whole panel and shared by every row's too-heavy check, so the capability
    // is not looked up per row.
    val decodeCapability = rememberDecodeCapability()
    PanelCard(modifier = modifier) {
        PanelCardItems {
            // With no qualities only the placeholder text is shown, and a supplied auto item is
            // skipped as well.
            if (qualities.isEmpty()) {
                item {
                    Text(
                        text = "暂无清晰度选项",
                        color = colorScheme.textAndIconColorPrimary,
                        style = MyukoTheme.typography.bodyLarge,
                        modifier = Modifier.padding(vertical = MyukoTheme.paddings.extraLarge)
                    )
                }
            } else {
                // The auto row always comes before the quality rows. Its highlight comes from
                // autoMenuItem.selected rather than from selectedCode, so it and a quality row can
                // both appear selected at once.
                autoItem?.let { autoMenuItem ->
                    item {
                        PanelCheckRow(
                            selected = autoMenuItem.selected,
                            onClick = onAutoSelect,
                            modifier = Modifier.padding(vertical = MyukoTheme.paddings.large)
                        ) {
                            Text(
                                text = autoMenuItem.label,
                                color = if (autoMenuItem.selected) {
                                    colorScheme.brandColor
                                } else {
                                    colorScheme.textAndIconColorPrimary
                                },
                                style = MyukoTheme.typography.bodyMedium,
                                fontWeight = if (autoMenuItem.selected) FontWeight.Medium else FontWeight.Normal,
                            )
                        }
                    }
                }
                qualities.forEach { option ->
                    item {
                        // Codes are compared ignoring case, so "1080P" matches "1080p". A null
                        // selectedCode matches no row.
                        val selected = option.code.equals(selectedCode, ignoreCase = true)
                        PanelCheckRow(
                            selected = selected,
                            onClick = { onSelectQuality(option) },
                            modifier = Modifier.padding(vertical = MyukoTheme.paddings.large)
                        ) {
                            Text(
                                text = option.display,
                                color = if (selected) {
                                    colorScheme.brandColor
                                } else {
                                    colorScheme.textAndIconColorPrimary
                                },
                                style = MyukoTheme.typography.bodyMedium,
                                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                            )
                            // When both tags apply, the too-heavy tag comes first and the
                            // membership label second. Each tag is preceded by its own small
                            // spacer.
                            if (isTooHeavy(decodeCapability, option)) {
                                Spacer(Modifier.width(MyukoTheme.paddings.extraSmall))
                                TooHeavyQualityTag()
                            }
                            if (option.isVipOnly) {
                                Spacer(Modifier.width(MyukoTheme.paddings.extraSmall))
                                // The membership level is resolved from the quality code together
                                // with the option's explicit minimum level id. When no level is
                                // found, null text is passed to the label.
                                val level = rememberQualityMembershipLevel(
                                    qualityCode = option.code,
                                    explicitMinimumLevelId = option.requiredLevelId
                                )
                                MemberAccessLabel(
                                    text = level?.displayMembershipLabel()
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
