/*
 * Builds parts of the episode review screen in Compose: a pill selector for review sort order, a
 * helper that places a reward hint beside or under a label, and a scrolling overview with a
 * content slot. The hint helper measures the label and hint once per change of inputs. It checks
 * whether both fit on one row within the box's width, then tells the caller's placement lambda
 * either to show nothing inline along with a height to reserve, or hands it the hint to show
 * inline with no extra height. The overview column is at least as tall as its viewport, so a
 * weighted slot below the overview takes the leftover space.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.review.model.ReviewSortType
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.SortPillSelector

/**
 * Passes the current type and the callback straight to the shared pill selector, using
 * ReviewSortOptions as the choices.
 */
@Composable
private fun ReviewSortSelector(type: ReviewSortType, onSelect: (ReviewSortType) -> Unit) {
    SortPillSelector(
        options = ReviewSortOptions,
        selected = type,
        onSelect = onSelect,
    )
}

// Places the reward hint beside the label when both fit in one row, otherwise below the label.
@Composable
private fun BoxWithConstraintsScope.ReviewRewardCornerLambda1(
    label: String,
    labelStyle: TextStyle,
    measurer: TextMeasurer,
    hint: String,
    hintStyle: TextStyle,
    placement: @Composable (((@Composable (() -> Unit)?, Dp) -> Unit)),
    gap: Dp,
) {
    // Keyed remember re-measures only when the text, style or measurer changes. maxLines = 1 gives
    // the single-line width used in the fit test.
    val labelSize =
        remember(label, labelStyle, measurer) {
            measurer.measure(text = label, style = labelStyle, maxLines = 1).size
        }
    val hintSize =
        remember(hint, hintStyle, measurer) {
            measurer.measure(text = hint, style = hintStyle, maxLines = 1).size
        }

    with(LocalDensity.current) {
        // Both outer gaps are counted. For example, a gap of 32px gives 64, and with a 200px label
        // and a 120px hint that makes 384px; this plus RewardCornerMinGap in pixels must not
        // exceed constraints.maxWidth.
        val hasSpaceForReservedHint =
            gap.toPx() * 2 + labelSize.width + RewardCornerMinGap.toPx() + hintSize.width <= constraints.maxWidth

        if (hasSpaceForReservedHint) {
            // Centers the hint against the label. A 40px label and a 30px hint give a 5px offset,
            // and a taller hint gives 0 instead of a negative shift. The integer division drops
            // odd pixels.
            val hintVerticalAlignmentOffset = ((labelSize.height - hintSize.height).coerceAtLeast(0) / 2).toDp()
            // Null means no inline hint; the Dp passed is the vertical extent the corner hint
            // covers, including its offset.
            placement(null, hintSize.height.toDp() + hintVerticalAlignmentOffset)

            // Drawn in the box's top-end corner, lowered by the same offset so it lines up with
            // the label row.
            Text(
                text = hint,
                color = MyukoTheme.colorScheme.warningColor,
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(
                            top = MyukoTheme.paddings.mediumLarge + hintVerticalAlignmentOffset,
                            end = gap,
                        ).testTag(ReviewRewardHintTag),
                maxLines = 1,
                style = hintStyle,
            )
        } else {
            // No room for one row, so the hint is given to placement as slot content with a 0.dp
            // reserve.
            placement(
                {
                    Text(
                        text = hint,
                        modifier = Modifier.testTag(ReviewRewardHintTag),
                        color = MyukoTheme.colorScheme.warningColor,
                        style = hintStyle,
                    )
                },
                0.dp,
            )
        }
    }
}

@Composable
private fun ReviewScrollableOverview(
    scope: ColumnScope,
    state: ReviewState,
    onAction: (ReviewAction) -> Unit,
    content: @Composable (() -> Unit),
) {
    // Weight is applied through the passed ColumnScope because this function is not a ColumnScope
    // extension.
    BoxWithConstraints(modifier = with(scope) { Modifier.weight(1f) }.fillMaxWidth()) {
        val scrollState = rememberScrollState()
        // The column's minimum height equals the visible height, so short content still fills the
        // viewport. Taller content scrolls.
        val minimumModalHeight = maxHeight

        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .heightIn(min = minimumModalHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ReviewOverview(
                state = state,
                onRate = { rating -> onAction(ReviewAction.OpenEditor(rating)) },
            )
            // Takes the height left under the overview and centers whatever content supplies.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth().testTag(ReviewStateSlotTag),
                contentAlignment = Alignment.Center,
            ) {
                content()
            }
        }
    }
}

/**
 * Test tag set on the hint in both branches, so tests find it whichever layout is chosen.
 */
private const val ReviewRewardHintTag = "review-reward-hint"

private const val ReviewStateSlotTag = "review-state-slot"
