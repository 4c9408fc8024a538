/*
 * Holds the small pieces that the episode review card builds on: text styles with fixed line
 * heights, a watch-gate progress bar, gradient colors, and the pure helpers that turn touch
 * positions and slider progress into star counts. The composable styles and the bar read
 * MyukoTheme, so they must be called inside a composition. The plain functions take all their
 * input as arguments and can be tested without any UI. Every card text style shares one
 * line-height style, so titles, subtitles and badges line up the same way.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.yy.myuko.core.ui.foundation.theme.MyukoColorScheme
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.review.model.VideoReview
import kotlin.math.round

private val WatchGateProgressHeight = 6.dp
private val ReviewCardTitleLineHeight = 20.sp
private val ReviewCardSubtitleLineHeight = 16.sp
private val WatchGateProgressLineHeight = 14.sp
/**
 * Trim.None keeps the full line height above the first line and below the last line, and Center
 * places the glyphs in the middle of that height.
 */
private val ReviewCardLineHeightStyle =
    LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None
    )

@Composable
private fun WatchGateProgressBar(
    progress: Float,
    modifier: Modifier = Modifier
) {
    // Clamping keeps both the drawn fill and the accessibility value in 0..1, so a progress of 1.3
    // shows as a full bar.
    val normalizedProgress = progress.coerceIn(0f, 1f)
    Box(
        modifier =
            modifier
                .height(WatchGateProgressHeight)
                .clip(MyukoTheme.shapes.full)
                .background(MyukoTheme.colorScheme.componentBorder)
                .semantics {
                    progressBarRangeInfo =
                        ProgressBarRangeInfo(
                            current = normalizedProgress,
                            range = 0f..1f
                        )
                }
                .testTag("review-watch-gate-progress"),
        contentAlignment = Alignment.TopStart
    ) {
        // When progress is zero, no fill box is drawn and only the bordered track shows.
        if (normalizedProgress > 0f) {
            Box(
                modifier =
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(normalizedProgress)
                        .clip(MyukoTheme.shapes.full)
                        .background(MyukoTheme.colorScheme.brandColor)
            )
        }
    }
}

/**
 * The sp value is converted to dp with the current density, so a container sized this way matches
 * the line height of text using the same value.
 */
@Composable
private fun Modifier.fixedLineHeight(lineHeight: TextUnit): Modifier =
    height(with(LocalDensity.current) { lineHeight.toDp() })

/**
 * Called on a null review, it returns a prompt to rate; otherwise the title includes the review's
 * score.
 */
private fun VideoReview?.myReviewTitle(): String =
    this?.let { review -> "我的评分：${review.rating.score}分" } ?: "发表评论一起参与打分吧"

internal fun ratingSliderDescription(starCount: Int): String =
    if (starCount <= 0) {
        "评分，未评分"
    } else {
        "评分，当前 $starCount 星"
    }

internal fun ratingStarIndexAt(
    offset: Float,
    starWidth: Float,
    starCount: Int
): Int {
    if (starCount <= 0 || starWidth <= 0f) return 0
    // The offset is divided by the star width and truncated, then clamped. For example, offset 130
    // with width 48 and 5 stars gives index 2.
    return (offset / starWidth).toInt().coerceIn(0, starCount - 1)
}

internal fun ratingStarsForProgress(
    progress: Float,
    starCount: Int
): Int = round(progress).toInt().coerceIn(1, starCount)

internal fun reviewCardGradientColors(colorScheme: MyukoColorScheme): List<Color> =
    listOf(
        colorScheme.brandColor.copy(alpha = 0.04f),
        colorScheme.textAndIconColorPrimary.copy(alpha = 0.04f)
    )

@Composable
private fun reviewCardSubtitleStyle(): TextStyle =
    MyukoTheme.typography.labelLarge.copy(
        lineHeight = ReviewCardSubtitleLineHeight,
        lineHeightStyle = ReviewCardLineHeightStyle
    )

@Composable
private fun reviewCardTitleStyle(): TextStyle =
    MyukoTheme.typography.bodyMedium.copy(
        lineHeight = ReviewCardTitleLineHeight,
        lineHeightStyle = ReviewCardLineHeightStyle
    )

@Composable
private fun reviewRewardBadgeStyle(): TextStyle =
    MyukoTheme.typography.labelMedium.copy(
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.22.sp,
        lineHeight = 14.sp,
        lineHeightStyle = ReviewCardLineHeightStyle
    )

private fun Double.toOneDecimalString(): String {
    // The value is scaled to tenths and rounded, then split into whole and tenth digits. For
    // example, 4.56 becomes 46, which prints as "4.6".
    val value = round(this * 10.0).toLong()
    return "${value / 10}.${kotlin.math.abs(value % 10)}"
}

@Composable
private fun watchGateProgressTextStyle(): TextStyle =
    MyukoTheme.typography.labelSmall.copy(
        lineHeight = WatchGateProgressLineHeight,
        lineHeightStyle = ReviewCardLineHeightStyle
    )

/**
 * Fills the gate's requiredMinutes into a fixed sentence about unlocking the rating.
 */
private fun ReviewWatchGate.watchGateTitle(): String = "观影 ${requiredMinutes} 分钟即可解锁评分"
