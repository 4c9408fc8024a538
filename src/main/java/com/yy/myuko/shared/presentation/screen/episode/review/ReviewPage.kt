/*
 * Draws the card where viewers rate or revisit their own review of a video, and holds sample
 * review data for previews. MyReviewContent builds one full-width gradient row. Tapping the row,
 * the stars or the write link all report through the single onReviewEntryClick callback, which
 * gets the current rating, or null when no review exists. Whether a review exists also sets the
 * hint text and whether the write link is shown. The sample values fill a ReviewState with a
 * summary, the viewer's own review and one other review, so previews render without a data source.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.domain.review.model.ReviewSortType
import com.yy.myuko.shared.domain.review.model.ReviewSummary
import com.yy.myuko.shared.domain.review.model.VideoReview
import com.yy.myuko.shared.domain.user.model.UserTitle
import com.yy.myuko.shared.domain.user.model.UserTitleSource

private val RatingIconSize = 16.dp

private val RatingIconSpacing = 4.dp

private val RewardCornerMinGap = 8.dp

private val WatchGateProgressHeight = 4.dp

/**
 * Centre alignment with Trim.None keeps the space above the first line and below the last, so
 * single-line text sits centred inside the fixed line-height boxes used below.
 */
private val ReviewCardLineHeightStyle = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None,
)

private val ReviewCardSubtitleLineHeight = 16.sp

private val ReviewCardTitleLineHeight = 20.sp

private val WatchGateProgressLineHeight = 12.sp

/**
 * Pairs each sort type with its on-screen label, so Hot comes before Latest wherever these pairs
 * are iterated.
 */
private val ReviewSortOptions =
    listOf(
        ReviewSortType.Hot to "热门",
        ReviewSortType.Latest to "最新",
    )

/**
 * A null review means the viewer has not rated yet. onOpenUserPage is an optional composable slot
 * placed between the title and the hint, and null leaves nothing there.
 */
@Composable
private fun MyReviewContent(
    review: VideoReview?,
    onOpenUserPage: (@Composable () -> Unit)?,
    reviewHeaderGradientAlpha: Dp = 0.dp,
    onReviewEntryClick: (ReviewRating?) -> Unit,
) {
    // Read once, then used for both the gradient and the text colours below.
    val colors = MyukoTheme.colorScheme
    // Modifier order matters here. Clip comes before background so the gradient follows the
    // rounded shape, and clickable comes before padding so the padded area also takes taps. A null
    // interaction source with the focus-ring indication passes taps straight to the callback.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(MyukoTheme.shapes.smallMedium)
                .background(
                    Brush.horizontalGradient(
                        colors = reviewCardGradientColors(colors),
                    ),
                )
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = true,
                ) { onReviewEntryClick(review?.rating) }
                .padding(
                    horizontal = MyukoTheme.paddings.large,
                    vertical = MyukoTheme.paddings.mediumLarge,
                ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
    ) {
        // Weight 1f gives the text column only the width left after the stars and the link, so
        // long titles are cut with an ellipsis instead of pushing the stars off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        ) {
            Text(
                text = review.myReviewTitle(),
                modifier = Modifier.fixedLineHeight(lineHeight = ReviewCardTitleLineHeight),
                style = reviewCardTitleStyle(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Runs the slot only when a caller supplied one.
            onOpenUserPage?.invoke()
            Text(
                text = if (review == null) "点击星星评分" else "点击星星可修改评分",
                modifier = Modifier.fixedLineHeight(lineHeight = ReviewCardSubtitleLineHeight),
                style = reviewCardSubtitleStyle(),
                color = colors.textAndIconColorAverage,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The stars reuse onReviewEntryClick as onRatingChange, so choosing a star and tapping the
        // card take the same path. reviewHeaderGradientAlpha becomes top padding, and the default
        // 0.dp leaves the stars centred by the row's vertical alignment.
        RatingStars(
            rating = review?.rating,
            modifier = Modifier.padding(top = reviewHeaderGradientAlpha).testTag("review-my-rating-stars"),
            onRatingChange = onReviewEntryClick,
        )
        // Inside this branch review is smart-cast to non-null, so review.rating needs no safe
        // call. The link's own clickable handles taps on it.
        if (review != null) {
            Text(
                text = "写影评",
                modifier =
                    Modifier
                        .fixedLineHeight(lineHeight = ReviewCardTitleLineHeight)
                        .clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            enabled = true,
                        ) { onReviewEntryClick(review.rating) },
                style = reviewCardTitleStyle(),
                color = colors.warningColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Own review with isOwn true and empty text: a rating with no written review.
 */
private val fakeOwnReview =
    VideoReview(
        id = "preview-own-review",
        videoId = "preview-video",
        userId = "preview-current-user",
        userName = "我",
        "",
        userAvatar = null,
        rating = ReviewRating.Good,
        text = "",
        time = 1753004400000L,
        likeCount = 0,
        isSpoiler = false,
        isOwn = true,
    )

/**
 * Review from another user with a like count and one Custom title, filling the parts of the layout
 * that the own review leaves empty.
 */
private val fakeOtherReview =
    VideoReview(
        id = "preview-review",
        videoId = "preview-video",
        userId = "preview-author",
        userName = "很难不说点啥",
        "",
        userAvatar = null,
        rating = ReviewRating.Good,
        text = "不错不错！很喜欢这部短剧，很好看，很值得推荐，一口气追到这",
        time = 1753004400000L,
        likeCount = 2390,
        isSpoiler = false,
        isOwn = false,
        userTitles = listOf(
            UserTitle(
                text = "追剧达人",
                backgroundImage = "capsule-panda",
                source = com.yy.myuko.shared.domain.user.model.UserTitleSource.Custom,
            ),
        ),
    )

/**
 * copy keeps the rating, text and likes of fakeOtherReview and changes only identity fields. The
 * long name plus two titles, one Member and one Custom, exercise narrow-width layout.
 */
internal val fakeLongIdentityReview =
    fakeOtherReview.copy(
        id = "preview-long-identity-review",
        userName = "这是一个非常长的影评用户名用于窄屏预览",
        userAvatar = null,
        userTitles = listOf(
            UserTitle(
                text = "会员 V",
                backgroundImage = "member-v-badge",
                source = UserTitleSource.Member,
            ),
            UserTitle(
                text = "本季度影评贡献者",
                backgroundImage = "capsule-panda",
                source = UserTitleSource.Custom,
            ),
        ),
    )

/**
 * reviewCount repeats the summary count of 46, so the header and the list agree in previews.
 */
internal val fakeReviewState =
    ReviewState(
        videoId = "preview-video",
        summary =
            ReviewSummary(
                average = 9.8,
                count = 46,
                distribution =
                    mapOf(
                        ReviewRating.Excellent to 0.76f,
                        ReviewRating.Good to 0.54f,
                        ReviewRating.Fair to 0.28f,
                        ReviewRating.Average to 0.12f,
                        ReviewRating.Poor to 0.04f,
                    ),
            ),
        myReview = fakeOwnReview,
        reviews = listOf(fakeOtherReview),
        reviewCount = 46,
    )
