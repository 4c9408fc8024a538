/*
 * Draws one comment as a card: an avatar, a header with name, badges and pinned mark, a date line,
 * a body that collapses to six lines with an expand toggle, an action bar, and up to three reply
 * previews. Per-comment UI state (expanded, overflowing) lives in CommentItemCard and is keyed on
 * the comment id. The header centres its parts on a custom alignment line that the name text
 * reports. The menu side works through commentMenuItems: CommentMenu uses it to decide whether to
 * show at all, and CommentMenuContent uses it to pick the single delete-or-report entry.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.HorizontalAlignmentLine
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.textbubble.TextBubbleTextCenterLine
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.domain.membership.model.isMember
import com.yy.myuko.shared.domain.user.model.nonMemberTitlesForDisplay
import com.yy.myuko.shared.presentation.membership.component.MemberBadge
import com.yy.myuko.shared.presentation.membership.theme.rememberMemberColors
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRight
import com.yy.myuko.shared.presentation.res.icon.ArrowRightSmall
import com.yy.myuko.shared.presentation.res.icon.copy
import com.yy.myuko.shared.presentation.res.icon.Delete
import com.yy.myuko.shared.presentation.res.icon.More
import com.yy.myuko.shared.presentation.res.icon.PinToTop
import com.yy.myuko.shared.presentation.res.icon.PlayCommentReply
import com.yy.myuko.shared.presentation.res.icon.PlayLikeClicked
import com.yy.myuko.shared.presentation.res.icon.PlayLikeNormal
import com.yy.myuko.shared.presentation.res.icon.Reply
import com.yy.myuko.shared.presentation.res.icon.warning
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.PanelCardItems
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.SettingsRow
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.VerticalPanelSheet
import com.yy.myuko.shared.presentation.widget.UserAvatar as UserAvatarWidget
import com.yy.myuko.shared.presentation.widget.UserTitleBadges

/**
 * Alignment line that marks the vertical centre of the comment name. It propagates from the name
 * Text up through the FlowRow, and the header Row aligns the FlowRow by it. When more than one
 * child reports the line, the merger keeps the smaller (topmost) value.
 */
private val CommentNameCenterLine = HorizontalAlignmentLine(merger = { a, b -> minOf(a, b) })
/**
 * Gap between the name/badge flow and the pinned mark, and gap between the pin icon and its label.
 */
private val COMMENT_PINNED_MARK_LEADING_GAP = 10.dp
private val COMMENT_PINNED_MARK_ICON_GAP = 4.dp

/**
 * Callers pass display-ready strings (dateText, likeCountText and replySummaryText on the comment)
 * and callbacks. A null or non-member level gives the default name colour and no member badge. A
 * non-blank replyToUserName switches the body to the "reply to" form. A deleted comment keeps its
 * body but loses the body tap and the action bar.
 */
@Composable
public fun CommentItemCard(
    comment: Comment,
    isLiked: Boolean,
    showReplies: Boolean,
    level: MembershipLevel? = null,
    dateText: String,
    replyToUserName: String? = null,
    onToggleLike: () -> Unit,
    onClickComment: () -> Unit,
    onClickReply: () -> Unit,
    onClickReplySummary: () -> Unit = {},
    onClickAvatar: () -> Unit = {},
    onClickName: () -> Unit = {},
    onMenuClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MyukoTheme.colorScheme
    // The same tint colours both the like icon and the like count, so the two always change colour
    // together.
    val likeTint = if (isLiked) colors.brandColor else colors.textAndIconColorAverage
    // Keyed on comment.id, so a slot reused for a different comment starts collapsed and not
    // overflowing, while recompositions of the same comment keep the user's choice.
    var isExpanded by remember(comment.id) { mutableStateOf(false) }
    // Written only from layouts made while collapsed. Once the user expands (maxLines becomes
    // unlimited, so there is no overflow), the flag stays true and the collapse toggle stays
    // visible.
    var isOverflow by remember(comment.id) { mutableStateOf(false) }
    // Both the name colour and the member badge check this flag and also level != null; the null
    // check is what lets level be used as non-null there.
    val memberLevel = isMember(level)
    // Recomputed only when the titles list changes, not on every recomposition.
    val displayTitles =
        remember(comment.titles) { nonMemberTitlesForDisplay(comment.titles) }
    val typography = MyukoTheme.typography
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = MyukoTheme.paddings.huge),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            UserAvatar(
                url = comment.avatarUrl,
                onClick = onClickAvatar,
            )
            Spacer(Modifier.size(MyukoTheme.paddings.large))
            // Takes all width left after the 32dp avatar and the spacer.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Wraps the name and badges onto extra lines when they don't fit beside the
                    // pinned mark. The FlowRow is aligned by the name's centre line, so the pin
                    // lines up with the first line of the name.
                    FlowRow(
                        modifier =
                            Modifier
                                .weight(1f)
                                .alignBy(CommentNameCenterLine),
                        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A member's name takes the text colour of their level's palette; everyone
                        // else uses the primary text colour.
                        val nameStyle =
                            typography.bodySmall.copy(
                                color = if (memberLevel && level != null) level.rememberMemberColors().textButtonPrimary else colors.textAndIconColorPrimary,
                            )
                        val textMeasurer = rememberTextMeasurer()
                        val density = LocalDensity.current
                        // Name width is the smaller of its single-line width and four font sizes
                        val nameMaxWidth =
                            remember(comment.name, nameStyle, density) {
                                val contentWidth =
                                    textMeasurer.measure(comment.name, nameStyle, maxLines = 1).size.width
                                val fourCharsWidth =
                                    with(density) {
                                        (nameStyle.fontSize * 4).roundToPx()
                                    }
                                with(density) {
                                    minOf(contentWidth, fourCharsWidth).toDp()
                                }
                            }
                        // The computed width is a minimum, so badges cannot squeeze the name below
                        // it. weight(fill = false) lets the name grow up to its own width. The
                        // single line with ellipsis cuts names that are still too long. The name
                        // centres on its own half height among the flow items and exports that
                        // centre as CommentNameCenterLine.
                        Text(
                            text = comment.name,
                            modifier =
                                Modifier
                                    .widthIn(min = nameMaxWidth)
                                    .weight(1f, fill = false)
                                    .alignBy { it.measuredHeight / 2 }
                                    .provideCommentNameCenterLine()
                                    .clickable(
                                        interactionSource = null,
                                        indication = LocalFocusRingOnlyIndication.current,
                                        onClick = onClickName,
                                    ),
                            style = nameStyle,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // Badges are composed under a density whose font scale is capped, so at
                        // large accessibility font sizes they stop growing while the name text
                        // keeps scaling.
                        val headerBadgeDensity = capCommentHeaderBadgeDensity(LocalDensity.current)
                        if (memberLevel && level != null) {
                            CompositionLocalProvider(LocalDensity provides headerBadgeDensity) {
                                MemberBadge(
                                    level = level,
                                    modifier =
                                        Modifier
                                            .alignBy { it.measuredHeight / 2 }
                                            .testTag("CommentHeaderMemberBadge"),
                                )
                            }
                        }
                        // Title badges align by the text-bubble centre line they provide, rather
                        // than by half their height like the name and member badge.
                        CompositionLocalProvider(LocalDensity provides headerBadgeDensity) {
                            UserTitleBadges(
                                titles = displayTitles,
                                modifier = Modifier.alignBy(TextBubbleTextCenterLine),
                            )
                        }
                    }
                    // The pinned mark sits outside the FlowRow, so it stays at the right end.
                    // Aligning it by half its own height puts its centre on the name's centre
                    // line.
                    if (comment.isTop) {
                        Spacer(Modifier.size(COMMENT_PINNED_MARK_LEADING_GAP))
                        CommentPinnedMark(
                            modifier = Modifier.alignBy { it.measuredHeight / 2 },
                        )
                    }
                }
                // The date row sits 2dp below the header, in the average (muted) text colour.
                Row(
                    modifier = Modifier.padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = dateText,
                        color = colors.textAndIconColorAverage,
                        style = typography.labelLarge,
                    )
                }
                // The reply body and the plain body both open the comment on a tap.
                val bodyModifier =
                    Modifier
                        .padding(top = MyukoTheme.paddings.medium)
                        .then(
                            if (comment.isDeleted) {
                                // Deleted comments get no click handler, so tapping their body
                                // does nothing.
                                Modifier
                            } else {
                                Modifier.clickable(
                                    interactionSource = null,
                                    indication = LocalFocusRingOnlyIndication.current,
                                    onClick = onClickComment,
                                )
                            },
                        )
                // Both body variants cap at six lines while collapsed and report overflow through
                // the same rule.
                if (!replyToUserName.isNullOrBlank()) {
                    ReplyBodyText(
                        name = replyToUserName,
                        content = comment.comment,
                        modifier = bodyModifier,
                        isExpanded = isExpanded,
                        onTextLayout = { layout ->
                            if (!isExpanded) {
                                // Measured only in the collapsed state; see isOverflow.
                                isOverflow = layout.hasVisualOverflow
                            }
                        },
                    )
                } else {
                    Text(
                        text = comment.comment,
                        modifier = bodyModifier,
                        color = colors.textAndIconColorPrimary,
                        maxLines = if (isExpanded) Int.MAX_VALUE else 6,
                        overflow = TextOverflow.Ellipsis,
                        onTextLayout = { layout ->
                            if (!isExpanded) {
                                isOverflow = layout.hasVisualOverflow
                            }
                        },
                        style = typography.bodyMedium,
                    )
                }
                // The toggle row appears only after a collapsed layout has overflowed, so short
                // comments never show it.
                if (isOverflow) {
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(top = MyukoTheme.paddings.small),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Tapping flips isExpanded. This changes maxLines and the label, and
                        // because overflow is no longer measured, the row stays on screen.
                        Text(
                            text = if (isExpanded) "收起" else "展开",
                            modifier =
                                Modifier.clickable(
                                    interactionSource = null,
                                    indication = LocalFocusRingOnlyIndication.current,
                                    onClick = { isExpanded = !isExpanded },
                                ),
                            color = colors.brandColor,
                            style = typography.bodySmall,
                        )
                    }
                }
                // Like, reply and menu actions are unavailable on deleted comments.
                if (!comment.isDeleted) {
                    CommentActionBarRow(
                        isLiked = isLiked,
                        likeTint = likeTint,
                        likeCountText = comment.likeCountText,
                        onToggleLike = onToggleLike,
                        onClickReply = onClickReply,
                        onMenuClick = onMenuClick,
                    )
                }
                // The reply preview needs both the caller's flag and at least one loaded reply.
                if (showReplies && comment.replies.isNotEmpty()) {
                    ReplySummaryCard(
                        replies = comment.replies,
                        summaryText = comment.replySummaryText,
                        onClick = onClickReplySummary,
                        modifier = Modifier.padding(top = MyukoTheme.paddings.mediumLarge),
                    )
                }
            }
        }
    }
}

/**
 * Puts a like group (icon plus count) at the start and a reply icon after a large gap. A weighted
 * spacer pushes the more-menu icon to the far end.
 */
@Composable
private fun CommentActionBarRow(
    isLiked: Boolean,
    likeTint: Color,
    likeCountText: String,
    onToggleLike: () -> Unit,
    onClickReply: () -> Unit,
    onMenuClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MyukoTheme.colorScheme
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(top = MyukoTheme.paddings.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The whole icon-and-count row is one tap target, so tapping the count also toggles the
        // like.
        Row(
            modifier =
                Modifier.clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    onClick = onToggleLike,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (isLiked) AppIcons.PlayLikeClicked else AppIcons.PlayLikeNormal,
                contentDescription = "点赞",
                modifier = Modifier.size(16.dp),
                tint = likeTint,
            )
            Spacer(Modifier.size(MyukoTheme.paddings.extraSmall))
            Text(
                text = likeCountText,
                color = likeTint,
                style = MyukoTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.size(MyukoTheme.paddings.massive))
        Icon(
            imageVector = AppIcons.PlayCommentReply,
            contentDescription = "回复",
            modifier =
                Modifier
                    .size(16.dp)
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        onClick = onClickReply,
                    ),
            tint = colors.textAndIconColorAverage,
        )
        // Absorbs all free width so the more icon stays at the trailing edge.
        Spacer(Modifier.weight(1f))
        Icon(
            imageVector = AppIcons.More,
            contentDescription = "更多",
            modifier =
                Modifier
                    .size(16.dp)
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        onClick = onMenuClick,
                    ),
            tint = colors.textAndIconColorAverage,
        )
    }
}

/**
 * Wraps the shared avatar widget, at a fixed size of 32, in a box that handles taps with only a
 * focus-ring indication.
 */
@Composable
private fun UserAvatar(
    url: String,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier.clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onClick,
            ),
    ) {
        UserAvatarWidget(
            avatarUrl = url,
            size = 32,
        )
    }
}

/**
 * Keeps the pixel density and caps only fontScale at 1.3. Example: fontScale 1.15 returns the same
 * instance; fontScale 1.6 returns a new Density with the same density and fontScale 1.3, so badge
 * sp values scale as if the setting were 1.3.
 */
public fun capCommentHeaderBadgeDensity(density: Density): Density {
    if (density.fontScale <= 1.3f) return density
    return Density(
        density = density.density,
        fontScale = 1.3f,
    )
}

/**
 * A restricted comment gets an empty list. Any other comment gets REPLY and COPY, then at most one
 * of DELETE or REPORT, with ownership checked first. Example: isOwn = true and canReport = true
 * gives [REPLY, COPY, DELETE]; isOwn = false and canReport = false gives [REPLY, COPY].
 */
public fun commentMenuItems(
    isRestricted: Boolean,
    isOwn: Boolean,
    canReport: Boolean,
): List<CommentMenuItem> {
    if (isRestricted) {
        return emptyList()
    }

    return buildList {
        add(CommentMenuItem.REPLY)
        add(CommentMenuItem.COPY)
        when {
            isOwn -> add(CommentMenuItem.DELETE)
            canReport -> add(CommentMenuItem.REPORT)
        }
    }
}

/**
 * Measures the content with the incoming constraints, keeps its size, places it at the origin and
 * reports CommentNameCenterLine at half its height. Example: a 40px-tall name reports the line at
 * 20.
 */
private fun Modifier.provideCommentNameCenterLine(): Modifier =
    this.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        layout(
            placeable.width,
            placeable.height,
            alignmentLines =
                mapOf(
                    CommentNameCenterLine to placeable.height / 2,
                ),
        ) {
            placeable.place(0, 0)
        }
    }

/**
 * The icon uses Color.Unspecified, so it keeps the vector's own colours instead of a tint. The
 * label has a fixed 20sp line height, centred with no trimming, so its box keeps the full line
 * height and its half height matches the text's visual centre.
 */
@Composable
private fun CommentPinnedMark(
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.testTag("comment-pinned-mark"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = AppIcons.PinToTop,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color.Unspecified,
        )
        Spacer(Modifier.size(COMMENT_PINNED_MARK_ICON_GAP))
        Text(
            text = "置顶",
            color = MyukoTheme.colorScheme.warningColor,
            style =
                MyukoTheme.typography.bodySmall.copy(
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                    lineHeightStyle =
                        LineHeightStyle(
                            alignment = LineHeightStyle.Alignment.Center,
                            trim = LineHeightStyle.Trim.None,
                        ),
                ),
        )
    }
}

/**
 * Builds three spans: the reply prefix in primary colour, the target name with a full-width colon
 * in the average colour, then the content in primary colour. Line limits match the plain body, and
 * a null onTextLayout becomes a no-op.
 */
@Composable
private fun ReplyBodyText(
    name: String,
    content: String,
    modifier: Modifier = Modifier,
    isExpanded: Boolean = false,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
) {
    val colors = MyukoTheme.colorScheme
    val annotatedContent =
        buildAnnotatedString {
            withStyle(SpanStyle(color = colors.textAndIconColorPrimary)) {
                append("回复@")
            }
            withStyle(SpanStyle(color = colors.textAndIconColorAverage)) {
                append(name + "：")
            }
            withStyle(SpanStyle(color = colors.textAndIconColorPrimary)) {
                append(content)
            }
        }
    Text(
        text = annotatedContent,
        modifier = modifier,
        maxLines = if (isExpanded) Int.MAX_VALUE else 6,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = onTextLayout ?: {},
        style = MyukoTheme.typography.bodyMedium,
    )
}

/**
 * One line in the small body style: the author name, an optional "reply to" segment with the
 * target name when replyToUserName is not blank, a colon, then the content. No overflow mode is
 * set, so the Text default applies.
 */
@Composable
private fun ReplyPreviewText(
    name: String,
    content: String,
    replyToUserName: String? = null,
    modifier: Modifier = Modifier,
) {
    val colors = MyukoTheme.colorScheme
    val annotatedContent =
        buildAnnotatedString {
            withStyle(SpanStyle(color = colors.textAndIconColorAverage)) {
                append(name)
            }
            if (!replyToUserName.isNullOrBlank()) {
                withStyle(SpanStyle(color = colors.textAndIconColorPrimary)) {
                    append(" 回复@ ")
                }
                withStyle(SpanStyle(color = colors.textAndIconColorAverage)) {
                    append(replyToUserName)
                }
            }
            withStyle(SpanStyle(color = colors.textAndIconColorAverage)) {
                append("：")
            }
            withStyle(SpanStyle(color = colors.textAndIconColorPrimary)) {
                append(content)
            }
        }
    Text(
        text = annotatedContent,
        modifier = modifier,
        maxLines = 1,
        style = MyukoTheme.typography.bodySmall,
    )
}

/**
 * Previews the first three replies at most; getOrNull means one or two replies render only those
 * rows, and any further replies are never shown. Spacers go only before the second and third rows,
 * so the card has no leading gap. The summary text and arrow always come last. The clip comes
 * before the background so corners are rounded, and the padding comes after the clickable so the
 * padded area is part of the tap target.
 */
@Composable
private fun ReplySummaryCard(
    replies: List<Comment>,
    summaryText: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val first = replies.getOrNull(0)
    val second = replies.getOrNull(1)
    val third = replies.getOrNull(2)
    val colors = MyukoTheme.colorScheme
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(MyukoTheme.shapes.small)
                .background(colors.bgColorSecondaryPage)
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    onClick = onClick,
                ).padding(
                    horizontal = MyukoTheme.paddings.medium,
                    vertical = MyukoTheme.paddings.medium,
                ),
    ) {
        first?.let {
            ReplyPreviewText(
                name = it.name,
                content = it.comment,
                replyToUserName = it.replyToUserName.takeIf(String::isNotBlank),
            )
        }
        second?.let {
            Spacer(Modifier.height(MyukoTheme.paddings.extraSmall))
            ReplyPreviewText(
                name = it.name,
                content = it.comment,
                replyToUserName = it.replyToUserName.takeIf(String::isNotBlank),
            )
        }
        third?.let {
            Spacer(Modifier.height(MyukoTheme.paddings.extraSmall))
            ReplyPreviewText(
                name = it.name,
                content = it.comment,
                replyToUserName = it.replyToUserName.takeIf(String::isNotBlank),
            )
        }
        Spacer(Modifier.height(MyukoTheme.paddings.extraSmall))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = summaryText,
                color = colors.textAndIconColorSecondary,
                style = MyukoTheme.typography.labelLarge,
            )
            Spacer(Modifier.size(2.dp))
            Icon(
                imageVector = AppIcons.ArrowRightSmall,
                contentDescription = null,
                modifier = Modifier.size(10.dp),
                tint = MyukoTheme.colorScheme.textAndIconColorAverage,
            )
        }
    }
}

/**
 * Because any non-restricted comment gets at least REPLY and COPY, the early return only happens
 * when isRestricted is true. In that case no sheet is composed, even when visible is true.
 * isRestricted is not forwarded, since this check has already handled it.
 */
@Composable
public fun CommentMenu(
    visible: Boolean,
    onClick: (CommentMenuItem) -> Unit,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit = {},
    isOwn: Boolean = false,
    canReport: Boolean = false,
    isRestricted: Boolean = false,
) {
    if (commentMenuItems(isRestricted, isOwn, canReport).isEmpty()) return

    VerticalPanelSheet(
        visible = visible,
        onDismissRequest = onDismiss,
        modifier = modifier,
    ) {
        CommentMenuContent(
            onClick = onClick,
            isOwn = isOwn,
            canReport = canReport,
        )
    }
}

@Composable
private fun CommentMenuContent(
    onClick: (CommentMenuItem) -> Unit,
    modifier: Modifier = Modifier,
    isOwn: Boolean = false,
    canReport: Boolean = false,
) {
    // Reuses the shared menu rule to pick the single destructive entry, which is DELETE for own
    // comments and otherwise REPORT if allowed. It is null when neither applies. Reply and copy
    // are laid out directly in the first card.
    val dangerousItem =
        commentMenuItems(
            isRestricted = false,
            isOwn = isOwn,
            canReport = canReport,
        ).firstOrNull {
            it == CommentMenuItem.DELETE || it == CommentMenuItem.REPORT
        }
    Column(
        modifier = modifier.padding(MyukoTheme.paddings.huge),
    ) {
        PanelCardItems(
            contentPadding =
                PaddingValues(
                    horizontal = MyukoTheme.paddings.huge,
                    vertical = MyukoTheme.paddings.huge,
                ),
        ) {
            item {
                CommentMenuContentItem(
                    item = CommentMenuItem.REPLY,
                    onClick = onClick,
                )
            }
            item {
                CommentMenuContentItem(
                    item = CommentMenuItem.COPY,
                    onClick = onClick,
                )
            }
        }
        // The destructive entry gets its own card below a spacer, which keeps it visually apart
        // from reply and copy.
        if (dangerousItem != null) {
            Spacer(Modifier.height(MyukoTheme.paddings.huge))
            PanelCardItems(
                contentPadding =
                    PaddingValues(
                        horizontal = MyukoTheme.paddings.huge,
                        vertical = MyukoTheme.paddings.huge,
                    ),
            ) {
                item {
                    CommentMenuContentItem(
                        item = dangerousItem,
                        onClick = onClick,
                    )
                }
            }
        }
    }
}

@Composable
private fun CommentMenuContentItem(
    item: CommentMenuItem,
    onClick: (CommentMenuItem) -> Unit,
) {
    // The when has no else branch, so it must cover every CommentMenuItem value; adding a value
    // needs a new icon branch here.
    val icon =
        when (item) {
            CommentMenuItem.REPLY -> AppIcons.Reply
            CommentMenuItem.COPY -> AppIcons.copy
            CommentMenuItem.REPORT -> AppIcons.warning
            CommentMenuItem.DELETE -> AppIcons.Delete
        }
    // The title comes from the item's description. DELETE is drawn in the error colour, and only
    // REPORT gets a trailing arrow.
    SettingsRow(
        icon = icon,
        title = item.description,
        onClick = { onClick(item) },
        contentColor = if (item == CommentMenuItem.DELETE) MyukoTheme.colorScheme.errorColor else MyukoTheme.colorScheme.textAndIconColorPrimary,
        trailing = {
            if (item == CommentMenuItem.REPORT) {
                Icon(
                    imageVector = AppIcons.ArrowRight,
                    contentDescription = null,
                    modifier = Modifier.height(MyukoTheme.paddings.mediumLarge),
                    tint = MyukoTheme.colorScheme.textAndIconColorAverage,
                )
            }
        },
    )
}
