/*
 * Renders the body of a download quality sheet from a QualitySheetState snapshot and keeps no
 * state of its own. The caller passes in the state plus onRetry and onSelect, and every user
 * action goes back out through those two callbacks. A title always comes first, followed by
 * exactly one of three branches: loading, error or the quality list. Which row looks selected is
 * worked out from selectedQualityCode on each recomposition, and the chosen Quality is handed to
 * the caller instead of being stored here.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.RingProgressIndicator
import com.yy.myuko.shared.presentation.widget.SingleText

// Content of the quality selection sheet: switches between a loading state,
// an error state with a retry action, and the list of selectable qualities.
@Composable
private fun ColumnScope.qualitySelectSheetContent(
    state: QualitySheetState,
    onRetry: () -> Unit,
    onSelect: (Quality) -> Unit,
) {
    // Both sides get the same huge inset, and the bottom padding is twice the theme's extraMassive
    // step. The title and whichever branch follows it are spaced apart by the huge step.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = MyukoTheme.paddings.huge,
                end = MyukoTheme.paddings.huge,
                bottom = MyukoTheme.paddings.extraMassive * 2,
            ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
        horizontalAlignment = Alignment.Start,
    ) {
        SingleText(
            text = "选择下载清晰度",
            style = MyukoTheme.typography.titleMedium,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            fontWeight = FontWeight.Medium,
        )

        // Loading is checked before the error, so errorMessage is ignored for as long as isLoading
        // is true, even if both are set.
        if (state.isLoading) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(
                    vertical = MyukoTheme.paddings.large,
                ),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                RingProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = MyukoTheme.colorScheme.brandColor,
                )
                // Only submissionMode picks the wording: Batch gets its own message, and every
                // other mode shares the default text.
                SingleText(
                    text = if (state.submissionMode == DownloadSubmissionMode.Batch) {
                        "正在检查首集清晰度…"
                    } else {
                        "加载清晰度中…"
                    },
                    style = MyukoTheme.typography.bodySmall,
                    color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                )
            }
        } else if (state.errorMessage != null) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The branch condition has just ruled out null, so errorMessage can be passed here
                // as a plain String.
                SingleText(
                    text = state.errorMessage,
                    style = MyukoTheme.typography.bodyMedium,
                    color = MyukoTheme.colorScheme.errorColor,
                )
                // The retry pill is a clipped, brand-coloured Box made clickable. Its
                // interactionSource is null, so the only visual feedback is the focus-ring
                // indication from LocalFocusRingOnlyIndication. Padding comes after clickable, so
                // taps on the padding around the label also trigger onRetry.
                Box(
                    modifier = Modifier
                        .clip(MyukoTheme.shapes.full)
                        .background(MyukoTheme.colorScheme.brandColor)
                        .clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            enabled = true,
                            onClick = onRetry,
                        )
                        .padding(
                            horizontal = MyukoTheme.paddings.extraLarge,
                            vertical = MyukoTheme.paddings.small,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    SingleText(
                        text = "重试",
                        style = MyukoTheme.typography.labelLarge,
                        color = MyukoTheme.colorScheme.textAndIconColorAnti,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MyukoTheme.shapes.mediumSmall)
                    .background(MyukoTheme.colorScheme.bgColorPage),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A null selectedQualityCode marks no row as selected. Otherwise the comparison
                // ignores case, so a selected code of "HD" matches an option whose code is "hd".
                // If several options share a code that differs only in case, they all show as
                // selected.
                state.qualities.forEachIndexed { index, option ->
                    val selected = state.selectedQualityCode != null &&
                            state.selectedQualityCode.equals(option.quality.code, ignoreCase = true)

                    // Each row's lambda captures its own option, so onSelect receives that row's
                    // Quality object rather than a code.
                    QualityRow(
                        option = option,
                        selected = selected,
                        onClick = { onSelect(option.quality) },
                    )

                    // Dividers go only between rows. With three options, indices 0 and 1 get one
                    // and index 2, the lastIndex, does not. An empty list draws no rows and no
                    // dividers.
                    if (index != state.qualities.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = MyukoTheme.paddings.large),
                            thickness = 0.5.dp,
                            color = MyukoTheme.colorScheme.componentStroke,
                        )
                    }
                }
            }
        }
    }
}
