/*
 * Renders one video review as a card. The avatar sits on the left, and a weighted column on the
 * right stacks the header chips, relative date, star rating, collapsible body text and a like/more
 * action row. The card keeps only one piece of local state, whether the body is expanded. Liking
 * and the more menu are handed to the caller through callbacks, so the like icon changes only when
 * the caller supplies an updated review.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.membership.model.isMember
import com.yy.myuko.shared.domain.review.model.VideoReview
import com.yy.myuko.shared.domain.user.model.nonMemberTitlesForDisplay
import com.yy.myuko.shared.presentation.membership.rememberMemberLevel
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.More
import com.yy.myuko.shared.presentation.res.icon.PlayLikeClicked
import com.yy.myuko.shared.presentation.res.icon.PlayLikeNormal
import com.yy.myuko.shared.presentation.screen.episode.formatInteractionCount
import com.yy.myuko.shared.presentation.util.toRelativeDateText
import com.yy.myuko.shared.presentation.widget.UserAvatar

/** 评论卡片中点赞与更多图标的大小 */
private val RatingIconSize = 16.dp

/**
 * Stateless apart from body expansion: every displayed value comes from the review argument, and
 * taps are forwarded unchanged to onLikeClick and onMoreClick.
 */
@Composable
internal fun ReviewCard(
    review: VideoReview,
    onLikeClick: () -> Unit,
    onMoreClick: () -> Unit,
) {
    // Keyed on review.id so that a card slot reused for a different review starts collapsed. The
    // same review re-emitted with changed fields, such as a new like count, keeps its expansion.
    val contentExpanded = remember(review.id) { mutableStateOf(false) }
    val level = rememberMemberLevel(review.levelId)
    // True only when the review itself is flagged as a member review and the resolved level also
    // passes isMember. Either check failing turns the highlight off.
    val isMemberReviewHighlight = review.isMember && isMember(level)
    // Recomputed only when the titles value changes by equality, so ordinary recompositions reuse
    // the filtered result.
    val titles = remember(review.titles) { nonMemberTitlesForDisplay(review.titles) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = MyukoTheme.paddings.huge,
                vertical = MyukoTheme.paddings.large,
            ),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            verticalAlignment = Alignment.Top,
        ) {
            // Pads the avatar down from the top of the row by extraSmall while the text column
            // starts flush at the top.
            Box(
                modifier = Modifier.padding(top = MyukoTheme.paddings.extraSmall),
                contentAlignment = Alignment.TopStart,
            ) {
                UserAvatar(
                    avatarUrl = review.avatarUrl,
                    sizeDp = 32,
                )
            }
            // weight(1f) gives this column all the width left after the 32dp avatar and the large
            // spacing, which lets the text rows wrap instead of overflowing.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                horizontalAlignment = Alignment.Start,
            ) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                    verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    // Passes this FlowRowScope so the helper can emit its items directly as
                    // children of the flow row, where they wrap across lines.
                    flowRowContent(
                        review = review,
                        isMemberReviewHighlight = isMemberReviewHighlight,
                        level = level,
                        titles = titles,
                        scope = this,
                    )
                }
                // Not remembered, so the relative text is recomputed on every recomposition of the
                // card.
                val publishDateText = toRelativeDateText(review.createdAtMillis)
                Text(
                    text = publishDateText,
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    style = MyukoTheme.typography.labelLarge,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RatingStars(rating = review.rating)
                    // Combines score and label into one string: a score of 8 renders as 8分, then a
                    // middle dot, then the label.
                    Text(
                        text = "${review.rating.score}分·${review.rating.label}",
                        color = MyukoTheme.colorScheme.warningColor,
                        style = MyukoTheme.typography.bodySmall,
                    )
                }
                // Blank content emits no text at all, so there is no empty clickable area under
                // the rating.
                if (review.content.isNotBlank()) {
                    // Keyed on the state object, so the same click lambda is reused across
                    // recompositions until review.id changes and a new state is created.
                    val onContentClick = remember(contentExpanded) {
                        { toggleContentExpanded(contentExpanded) }
                    }
                    val contentExpandedValue = isContentExpanded(contentExpanded)
                    // Collapsed content is cut at 4 lines with an ellipsis. When expanded,
                    // Int.MAX_VALUE removes the limit.
                    Text(
                        text = review.content,
                        modifier = Modifier.clickable(
                            indication = LocalFocusRingOnlyIndication.current,
                            interactionSource = null,
                            onClick = onContentClick,
                        ),
                        style = MyukoTheme.typography.bodyMedium,
                        maxLines = if (contentExpandedValue) Int.MAX_VALUE else 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // review.isLiked drives the icon, accessibility text and tint together, so all
                    // three always agree.
                    val likeIcon =
                        if (review.isLiked) {
                            AppIcons.PlayLikeClicked
                        } else {
                            AppIcons.PlayLikeNormal
                        }
                    // The description names the action a tap will perform: a liked review offers
                    // 取消点赞, an unliked one offers 点赞.
                    val likeDescription = if (review.isLiked) "取消点赞" else "点赞"
                    val likeIconTint =
                        if (review.isLiked) {
                            MyukoTheme.colorScheme.warningColor
                        } else {
                            MyukoTheme.colorScheme.textAndIconColorAverage
                        }
                    // The clickable wraps both icon and count, so tapping the number also triggers
                    // onLikeClick.
                    Row(
                        modifier = Modifier.clickable(
                            indication = LocalFocusRingOnlyIndication.current,
                            interactionSource = null,
                            onClick = onLikeClick,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = likeIcon,
                            contentDescription = likeDescription,
                            modifier = Modifier.size(RatingIconSize),
                            tint = likeIconTint,
                        )
                        Text(
                            text = formatInteractionCount(review.likeCount),
                            color = MyukoTheme.colorScheme.textAndIconColorAverage,
                            style = MyukoTheme.typography.bodySmall,
                        )
                    }
                    // Absorbs all remaining width, which pushes the more icon to the end edge of
                    // the row.
                    Spacer(modifier = Modifier.weight(1f))
                    // size is applied before clickable, so the tappable area is exactly the 16dp
                    // icon.
                    Icon(
                        imageVector = AppIcons.More,
                        contentDescription = "更多",
                        modifier = Modifier
                            .size(RatingIconSize)
                            .clickable(
                                indication = LocalFocusRingOnlyIndication.current,
                                interactionSource = null,
                                onClick = onMoreClick,
                            ),
                        tint = MyukoTheme.colorScheme.textAndIconColorAverage,
                    )
                }
            }
        }
    }
}
