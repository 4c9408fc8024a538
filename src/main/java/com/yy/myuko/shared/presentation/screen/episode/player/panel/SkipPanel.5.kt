package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.yy.myuko.core.platform.formatDurationMs
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * Trim.None keeps the full 20.sp line height above the first line and below the last, so the
 * caption and the count in the same row line up.
 */
private val SkipSettingsLineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

@Composable
private fun SkipPanelLocateButtonPair(
    leadingLabel: String,
    trailingLabel: String,
    enabled: Boolean,
    onLocateStart: () -> Unit,
    onLocateEnd: () -> Unit,
    onAddTrailing: (() -> Unit)?,
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Both buttons share the same modifier and secondary callback.
        val buttonPair: @Composable (Modifier) -> Unit = { itemModifier ->
            SkipPanelLocateButton(
                label = leadingLabel,
                enabled = enabled,
                onLocate = onLocateStart,
                onPlayPreview = onAddTrailing,
                modifier = itemModifier,
            )
            SkipPanelLocateButton(
                label = trailingLabel,
                enabled = enabled,
                onLocate = onLocateEnd,
                onPlayPreview = onAddTrailing,
                modifier = itemModifier,
            )
        }
        val buttonSpacing = MyukoTheme.paddings.medium
        // Below 386.dp the two buttons stack vertically, each at full width.
        val canShowInline = maxWidth >= 386.dp
        if (canShowInline) {
            // Two button widths plus one gap fill the row exactly: with a 400.dp width and a 16.dp
            // gap, each button is 192.dp.
            val buttonWidth = (maxWidth - buttonSpacing) / 2
            Row(horizontalArrangement = Arrangement.spacedBy(buttonSpacing)) {
                buttonPair(Modifier.width(buttonWidth))
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small)) {
                buttonPair(Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun SkipRangeEditor(
    tabLabel: String,
    committedStartSec: Int,
    committedEndSec: Int,
    rangeSec: ClosedFloatingPointRange<Float>,
    editorEnabled: Boolean,
    durationMs: Long,
    totalSec: Int,
    onRangeChange: (ClosedFloatingPointRange<Float>) -> Unit,
    onRangeChangeEnd: () -> Unit,
    onLocateStart: () -> Unit,
    onLocateEnd: () -> Unit,
    onAddTailLocateStart: (() -> Unit)? = null,
) {
    // A total of zero or less becomes 1, so the slider range 0..1 is never empty and the end label
    // shows at least one second.
    val safeTotalSec = totalSec.coerceAtLeast(1)
    // Both thumbs are clamped into 0..safeTotalSec, so a stored range past the media length pins
    // at the end.
    val sliderStart = rangeSec.start.coerceIn(0f, safeTotalSec.toFloat())
    val sliderEnd = rangeSec.endInclusive.coerceIn(0f, safeTotalSec.toFloat())
    val sliderRange = sliderStart..sliderEnd
    val primary = MyukoTheme.colorScheme.textAndIconColorAnti
    val secondary = MyukoTheme.colorScheme.textAndIconColorSecondary
    val captionStyle = MyukoTheme.typography.bodySmall.copy(
        lineHeight = 20.sp,
        lineHeightStyle = SkipSettingsLineHeightStyle,
    )
    val countStyle = MyukoTheme.typography.labelLarge.copy(
        lineHeight = 20.sp,
        lineHeightStyle = SkipSettingsLineHeightStyle,
    )
    // Only a trailing "时长" is stripped, so the captions and button texts read "…时间"; labels
    // without it pass through unchanged.
    val safeTabLabel = tabLabel.removeSuffix("时长")
    // If the end is before the start, the length is zero, and a zero length counts as unset.
    val durationSec = (committedEndSec - committedStartSec).coerceAtLeast(0)
    val isUnset = durationSec == 0

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                // The semantics label uses the unstripped tabLabel.
                contentDescription = "$tabLabel 设置卡片"
            }
            .padding(
                start = MyukoTheme.paddings.large,
                top = MyukoTheme.paddings.large,
                end = MyukoTheme.paddings.large,
            ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                modifier = Modifier.padding(end = MyukoTheme.paddings.medium),
                text = if (isUnset) {
                    "${safeTabLabel}时间 (未设置)"
                } else {
                    "${safeTabLabel}时间 (${formatDurationMs(committedStartSec * 1000L)}-${formatDurationMs(committedEndSec * 1000L)})"
                },
                color = primary,
                style = captionStyle,
            )
            Text(
                text = if (isUnset) {
                    "最长05:00"
                } else {
                    "${formatDurationMs(durationSec * 1000L)}/最长05:00"
                },
                color = secondary,
                style = countStyle,
            )
        }

        SkipPanelLocateButtonPair(
            leadingLabel = skipLocateButtonText(safeTabLabel, true),
            trailingLabel = skipLocateButtonText(safeTabLabel, false),
            enabled = editorEnabled && durationMs > 0,
            onLocateStart = onLocateStart,
            onLocateEnd = onLocateEnd,
            onAddTrailing = onAddTailLocateStart.takeIf { !editorEnabled && durationMs > 0 },
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = formatDurationMs(0L),
                color = secondary,
                style = countStyle,
            )
            // The box takes all width between the two time labels and is at least 48.dp tall.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
                contentAlignment = Alignment.Center,
            ) {
                SkipRangeSlider(
                    rangeSec = sliderRange,
                    editorEnabled = editorEnabled,
                    safeTotalSec = safeTotalSec,
                    activeColor = MyukoTheme.colorScheme.brandColor,
                    inactiveColor = MyukoTheme.colorScheme.textAndIconColorDisabled,
                    thumbColor = MyukoTheme.colorScheme.textAndIconColorAnti,
                )
                // This is declared after the slider, so it sits on top, and matchParentSize makes
                // it take gestures over the same area as the drawn track.
                SkipRangeSliderInteraction(
                    rangeSec = sliderRange,
                    editorEnabled = editorEnabled,
                    safeTotalSec = safeTotalSec,
                    onRangeChange = onRangeChange,
                    onRangeChangeEnd = onRangeChangeEnd,
                    modifier = Modifier
                        .matchParentSize()
                        .semantics(mergeDescendants = false) {
                            contentDescription = "$tabLabel 范围"
                        },
                )
            }
            Text(
                text = formatDurationMs(safeTotalSec * 1000L),
                color = secondary,
                style = countStyle,
            )
        }
    }
}
