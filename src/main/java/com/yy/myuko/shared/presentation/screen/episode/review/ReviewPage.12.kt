/*
 * Renders the episode review area: a rating summary with score, stars, rating count and a
 * per-rating breakdown, plus a clickable watch-gate card showing watched against required minutes.
 * ReviewWatchGateCard takes the summary as an optional composable slot and places it between its
 * title and progress row, so a caller can pass ReviewSummaryContent there or omit it. Score text
 * is rounded by the toOneDecimalString helper at the end of the file, and counts go through
 * formatInteractionCount.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.domain.review.model.ReviewSummary
import com.yy.myuko.shared.presentation.screen.episode.formatInteractionCount
import com.yy.myuko.shared.presentation.widget.SingleText

@Composable
private fun ReviewSummaryContent(
    summary: ReviewSummary,
    hasLoadError: Boolean = false,
) {
    // A load error overrides any score and shows "--". Otherwise a missing score falls back to
    // "0.0", and a present one is rounded to one decimal, so 4.26 shows as "4.3".
    val scoreText = when {
        hasLoadError -> "--"
        else -> summary.score?.toOneDecimalString() ?: "0.0"
    }
    // Min intrinsic height sizes the row to its tallest child, which gives the VerticalDivider a
    // bounded height to fill between the two columns.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        ) {
            Text(
                text = scoreText,
                color = if (summary.score != null) {
                    MyukoTheme.colorScheme.warningColor
                } else {
                    MyukoTheme.colorScheme.textAndIconColorAverage
                },
                style = MyukoTheme.typography.headlineLarge,
            )
            RatingStars(
                starCount = summary.starCount,
                iconSize = MyukoTheme.paddings.medium,
                spacing = 0.dp,
            )
            // Uses the same precedence as the score: the error text first, then the empty text for
            // a zero count, then the formatted count with its suffix.
            Text(
                text = when {
                    hasLoadError -> "评分加载失败"
                    summary.ratingCount == 0 -> "暂无评分"
                    else -> "${formatInteractionCount(summary.ratingCount)}人已评分"
                },
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = MyukoTheme.typography.labelSmall,
            )
        }

        VerticalDivider(color = MyukoTheme.colorScheme.componentStroke)

        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        ) {
            // Rows run in reverse of the enum's declaration order. A rating missing from the
            // distribution map gets 0, and stored values are clamped into 0..1, so 1.3 becomes 1.0
            // and -0.2 becomes 0.
            ReviewRating.entries.asReversed().forEach { rating ->
                RatingDistributionRow(
                    rating = rating,
                    fraction = summary.distribution[rating]?.coerceIn(0f, 1f) ?: 0f,
                )
            }
        }
    }
}

@Composable
private fun RatingDistributionRow(
    rating: ReviewRating,
    fraction: Float,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 16 dp width with centered text keeps every row's label in one aligned column.
        Text(
            text = rating.label,
            modifier = Modifier.width(16.dp),
            textAlign = TextAlign.Center,
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.labelSmall,
        )
        WatchGateProgressBar(
            fraction = fraction,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun ReviewWatchGateCard(
    gate: ReviewWatchGate,
    summaryContent: (@Composable () -> Unit)?,
    onClick: () -> Unit,
) {
    val watchGateShape = MyukoTheme.shapes.smallMedium
    val watchGateGradientBrush = Brush.horizontalGradient(colors = reviewCardGradientColors(MyukoTheme.colorScheme))
    // Clip comes before background so the gradient is painted inside the rounded shape. Clickable
    // comes before padding so the whole card, padding included, takes clicks. With a null
    // interaction source, only the focus-ring indication from the composition local is drawn.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(watchGateShape)
            .background(brush = watchGateGradientBrush)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onClick,
            )
            .testTag("review-watch-gate-card")
            .padding(
                horizontal = MyukoTheme.paddings.large,
                vertical = MyukoTheme.paddings.mediumLarge,
            ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        SingleText(
            text = watchGateTitle(gate),
            modifier = Modifier.fixedLineHeight(ReviewCardTitleLineHeight),
            overflow = TextOverflow.Ellipsis,
            style = reviewCardTitleStyle(),
        )
        // When the slot is null, the title sits directly above the progress row.
        summaryContent?.invoke()
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        ) {
            WatchGateProgressBar(
                fraction = gate.fraction,
                modifier = Modifier.weight(1f),
            )
            // Shows the raw minute values as watched/required plus a unit suffix. One line without
            // soft wrap keeps the text beside the weighted progress bar, ellipsized if space runs
            // out.
            Text(
                text = "${gate.watchedMinutes}/${gate.requiredMinutes}分钟",
                modifier = Modifier
                    .fixedLineHeight(WatchGateProgressLineHeight)
                    .testTag("review-watch-gate-progress-text"),
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                style = watchGateProgressTextStyle(),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Scales by ten, rounds to the nearest integer, and scales back: 4.26 becomes 42.6, then 43.0,
 * then 4.3. kotlin.math.round sends ties to the even integer, so 0.25 becomes 2.5, then 2.0, then
 * 0.2.
 */
private fun Double.toOneDecimalString(): String {
    val rounded = kotlin.math.round(this * 10.0) / 10.0
    val raw = rounded.toString()
    // Appends ".0" when the text has no decimal point, for platforms that print whole doubles
    // without a fraction, turning "4" into "4.0".
    return if ('.' in raw) raw else "$raw.0"
}
