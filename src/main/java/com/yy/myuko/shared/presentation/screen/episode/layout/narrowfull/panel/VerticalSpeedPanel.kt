/*
 * Builds a bottom-sheet panel for choosing playback speed. The sheet wrapper controls visibility
 * and dismissal, and a stateless content list renders one check row per speed option. Tapping a
 * row reports the chosen value to the caller and then asks the sheet to hide. The caller owns the
 * current speed and passes it back in, which drives the highlight.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.videoplayer.ui.canonicalPlaybackSpeedTiers
import com.yy.myuko.shared.presentation.screen.episode.model.SpeedUiModel

/**
 * 读取全局 speed tier（[canonicalPlaybackSpeedTiers]）并倒序展开，
 * 倍速面板仅是 tier 数据的一个展示层；
 * 1.0 展示为 `"1.0x（默认）"`，其余档位展示为 `"<值>x"`。
 */
private val DefaultSpeedOptions: List<SpeedUiModel> = canonicalPlaybackSpeedTiers
    .asReversed()
    .map { value ->
        SpeedUiModel(
            label = when (value) {
                // Only an exact 1f match gets the default label. Other labels use Float.toString,
                // so 1.5f becomes "1.5x" and 2f becomes "2.0x".
                1f -> "1.0x（默认）"
                else -> "${value}x"
            },
            value = value
        )
    }

@Composable
fun VerticalSpeedPanel(
    visible: Boolean,
    speeds: List<SpeedUiModel> = DefaultSpeedOptions,
    currentSpeed: Float,
    onDismissRequest: () -> Unit,
    onSelectSpeed: (Float) -> Unit,
    modifier: Modifier = Modifier,
    skipPartiallyExpanded: Boolean = false
) {
    // The caller's onDismissRequest is passed straight to the sheet wrapper.
    VerticalPanelSheet(
        visible = visible,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        skipPartiallyExpanded = skipPartiallyExpanded
    ) { hideSheet ->
        VerticalSpeedPanelContent(
            speeds = speeds,
            currentSpeed = currentSpeed,
            onSelectSpeed = { value ->
                onSelectSpeed(value)
                hideSheet {}
            }
        )
    }
}

@Composable
fun VerticalSpeedPanelContent(
    speeds: List<SpeedUiModel>,
    currentSpeed: Float,
    onSelectSpeed: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    val colorScheme = MyukoTheme.colorScheme

    PanelCard(modifier = modifier) {
        PanelCardItems(
            contentPadding = PaddingValues(
                horizontal = MyukoTheme.paddings.huge,
                vertical = MyukoTheme.paddings.huge
            )
        ) {
            // Highlighting uses exact Float equality, so a currentSpeed missing from speeds leaves
            // every row unselected.
            items(speeds) { speed ->
                val isSelected = speed.value == currentSpeed
                PanelCheckRow(
                    selected = isSelected,
                    onClick = { onSelectSpeed(speed.value) }
                ) {
                    // The selected row differs only in its brand color and medium font weight.
                    Text(
                        text = speed.label,
                        style = MyukoTheme.typography.bodyMedium,
                        color = if (isSelected) colorScheme.brandColor else colorScheme.textAndIconColorPrimary,
                        fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
                    )
                }
            }
        }
    }
}
