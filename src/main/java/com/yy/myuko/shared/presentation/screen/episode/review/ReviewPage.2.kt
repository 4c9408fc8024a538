/*
 * Draws star ratings for episode reviews, either as a read-only display or as a tappable selector
 * that accessibility services can adjust, plus a private row pairing small stars with a
 * proportional bar and the rating's label. RatingStars clamps the star count, then adds tap and
 * slider semantics only when a selection callback is supplied. Both input paths turn a position or
 * progress value into a ReviewRating entry and pass it to that callback. The distribution row
 * reuses RatingStars with zero spacing, so it shares the same entry order and tinting.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.starFill
import com.yy.myuko.shared.presentation.res.icon.starLine

/**
 * Default icon size for RatingStars when a caller passes none.
 */
private val RatingIconSize = 16.dp

/**
 * The fraction is the filled share of the bar, so 0.25 fills a quarter of the track.
 */
@Composable
private fun RatingDistributionRow(
    rating: ReviewRating,
    fraction: Float,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RatingStars(
            rating = rating,
            iconSize = MyukoTheme.paddings.small,
            iconSpacing = 0.dp,
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
        )
        // The weight gives the bar whatever width the stars and label leave, and the full-shape
        // clip rounds the ends of both dividers.
        Box(
            modifier = Modifier
                .weight(1f)
                .clip(MyukoTheme.shapes.full),
        ) {
            // Track with the filled share drawn on top of it
            HorizontalDivider(
                color = MyukoTheme.colorScheme.componentBorder,
                thickness = MyukoTheme.paddings.extraSmall / 2,
            )
            // Drawn after the track so it paints over it, and 0.4 covers 40% of the Box width.
            HorizontalDivider(
                modifier = Modifier.fillMaxWidth(fraction),
                color = MyukoTheme.colorScheme.textAndIconColorAverage,
                thickness = MyukoTheme.paddings.extraSmall / 2,
            )
        }
        Text(
            text = rating.label,
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.labelSmall,
        )
    }
}

/**
 * The stars value defaults from rating, so callers may pass either one; with neither it is 0 and
 * every icon is drawn outlined.
 */
@Composable
fun RatingStars(
    rating: ReviewRating? = null,
    stars: Int = rating?.stars ?: 0,
    modifier: Modifier = Modifier,
    iconSize: Dp = RatingIconSize,
    iconSpacing: Dp = RatingIconSpacing,
    color: Color? = null,
    onRatingSelected: ((ReviewRating) -> Unit)? = null,
) {
    // Clamping keeps the count within the icons drawn and the semantics range, so 7 with five
    // entries becomes 5 and -1 becomes 0.
    val safeStars = stars.coerceIn(0, ReviewRating.entries.size)
    val gestureModifier = when (onRatingSelected) {
        null -> Modifier
        else -> Modifier.pointerInput(onRatingSelected, iconSize, iconSpacing) {
            // Each star slot is one icon plus one spacing wide in pixels, and the helper maps the
            // tap's x offset onto an entry index.
            detectTapGestures { offset ->
                val starIndex = ratingStarIndexAt(
                    offset.x,
                    (iconSize + iconSpacing).toPx(),
                    ReviewRating.entries.size,
                )
                onRatingSelected(ReviewRating.entries[starIndex])
            }
        }
    }
    val sliderSemanticsModifier = when (onRatingSelected) {
        // Replacing the child semantics lets screen readers announce the count once instead of
        // visiting each icon.
        null -> Modifier.clearAndSetSemantics {
            contentDescription = "${safeStars}星"
        }

        else -> Modifier.clearAndSetSemantics {
            contentDescription = ratingSliderDescription(safeStars)
            // A range of 0 to the entry count with count minus one steps gives a stop at every
            // whole star, so five entries allow 0 to 5.
            progressBarRangeInfo = ProgressBarRangeInfo(
                current = safeStars.toFloat(),
                range = 0f..ReviewRating.entries.size.toFloat(),
                steps = ReviewRating.entries.size - 1,
            )
            // Stars are 1-based and entries 0-based, so 3 stars selects entries[2]; returning true
            // reports the action as handled.
            setProgress { targetProgress ->
                val targetStars = ratingStarsForProgress(
                    targetProgress,
                    ReviewRating.entries.size,
                )
                onRatingSelected(ReviewRating.entries[targetStars - 1])
                true
            }
        }
    }
    Row(
        modifier = modifier
            .then(sliderSemanticsModifier)
            .then(gestureModifier),
        horizontalArrangement = Arrangement.spacedBy(iconSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReviewRating.entries.forEach { itemRating ->
            val selected = itemRating.stars <= safeStars
            Icon(
                imageVector = if (selected) AppIcons.starFill else AppIcons.starLine,
                contentDescription = null,
                modifier = Modifier.size(iconSize),
                tint = when {
                    // Filled stars use the caller's color or fall back to the theme warning color,
                    // and unfilled stars use the border color.
                    selected -> color ?: MyukoTheme.colorScheme.warningColor
                    else -> MyukoTheme.colorScheme.componentBorder
                },
            )
        }
    }
}
