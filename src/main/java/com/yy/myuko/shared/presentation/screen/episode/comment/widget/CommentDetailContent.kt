/*
 * Renders a comment detail view: a titled header with a close icon, then a lazy list with the root
 * comment, a divider, an optional sort selector, the replies and a loading row while a page loads,
 * and a menu for the focused comment. Scroll position feeds a derived near-end flag, and an effect
 * combines it with hasMore and the reply count to ask the caller for the next page, but only after
 * any running load has finished. All comments, flags and callbacks come from the caller; the only
 * state held here is the list's scroll state.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.lazy.distinctItems
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.RingProgressIndicator
import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.domain.membership.model.isMember
import com.yy.myuko.shared.presentation.membership.rememberMemberLevel
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlayCommentClose
import com.yy.myuko.shared.presentation.screen.episode.comment.findCommentById
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import kotlinx.coroutines.flow.first

/**
 * 评论详情页面内容。
 *
 * @param rootComment 顶层根评论。
 * @param replies 根评论名下的楼中楼列表。
 * @param onLoadMore 楼中楼滑到底部时的加载更多回调。
 * @param hasMore 是否还有更多楼中楼。
 * @param isLoading 加载更多时展示底部 loading。
 * @param bottomPadding 列表底部额外内边距。
 * @param focusedCommentId 当前聚焦的评论ID，用于显示菜单。
 * @param canModerate 当前用户是否拥有节目管理权限（删除）。由调用方传入。
 * @param canReport 当前用户是否可以举报评论。由调用方传入。
 * @param onMenuItemClick 菜单项点击回调。默认null表示不显示菜单。
 * @param onMenuDismiss 菜单关闭回调。默认null。
 */
@Composable
internal fun CommentDetailContent(
    rootComment: Comment,
    replies: List<Comment>,
    modifier: Modifier = Modifier,
    onClose: () -> Unit,
    onToggleRootLike: () -> Unit,
    onToggleReplyLike: (Comment) -> Unit,
    onOpenReply: (Comment) -> Unit,
    onCommentMenu: ((Comment) -> Unit)? = null,
    sortType: CommentSortType = CommentSortType.HOT,
    onSortChange: ((CommentSortType) -> Unit)? = null,
    onLoadMore: (() -> Unit)? = null,
    hasMore: Boolean = false,
    isLoading: Boolean = false,
    showHeader: Boolean = true,
    bottomPadding: Dp = 0.dp,
    onViewReplies: ((String) -> Unit)? = null,
    focusedCommentId: String? = null,
    canModerate: Boolean = false,
    canReport: Boolean = false,
    onMenuItemClick: ((CommentMenuItem) -> Unit)? = null,
    onMenuDismiss: (() -> Unit)? = null,
) {
    // The same state object must be passed to the LazyColumn below, or the near-end check would
    // read a list that is never scrolled.
    val listState = rememberLazyListState()
    // 最后一个可见项距列表末尾不足 3 项时触发加载更多
    val shouldLoadMore by remember {
        // derivedStateOf recomposes readers only when the boolean flips, not on every scroll
        // frame. An empty layout has no last visible item, so the flag is false. Example: one root
        // plus 20 replies gives 21 items, so the flag turns true once index 18 is visible. A
        // visible loading row adds one more item to the total.
        derivedStateOf {
            val lastVisibleItem = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            lastVisibleItem != null && lastVisibleItem.index >= listState.layoutInfo.totalItemsCount - 3
        }
    }

    // This is keyed on shouldLoadMore, hasMore and the reply count, and waits for a running load
    // to end, so the next page loads while the list stays near its end. A failed load changes no
    // key, so it is not retried until the list is scrolled again.
    val isLoadingNow by rememberUpdatedState(isLoading)
    // Adding a page changes replies.size, which restarts this block. So if the list is still near
    // its end after a page arrives, it asks for the next page without another scroll.
    LaunchedEffect(shouldLoadMore, hasMore, replies.size) {
        if (shouldLoadMore && hasMore) {
            // Reads the latest isLoading through the updated-state holder and suspends until it is
            // false. If a key changes while it waits, the effect is cancelled and the old request
            // is dropped.
            snapshotFlow { isLoadingNow }.first { !it }
            // If no load callback was given, reaching the end does nothing.
            onLoadMore?.invoke()
        }
    }

    // The header sits outside the LazyColumn, so it stays fixed while the replies scroll.
    Column(modifier = modifier.fillMaxWidth()) {
        CommentDetailHeader(onClose = onClose)

        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("comment_detail_list"),
            contentPadding = PaddingValues(top = MyukoTheme.paddings.large, bottom = bottomPadding),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
        ) {
            // The root block is a single unkeyed item at index 0, so it counts toward the near-end
            // threshold.
            item {
                // The level is passed on only when isMember() holds; otherwise the card receives
                // null.
                val memberLevel = rememberMemberLevel(rootComment.levelId)
                // Replying to the root is ignored once the root is deleted. Replies have no such
                // check.
                CommentItemCard(
                    rootComment,
                    rootComment.isLiked,
                    false,
                    if (memberLevel.isMember()) memberLevel else null,
                    rootComment.dateText,
                    onToggleLike = onToggleRootLike,
                    onClickComment = {},
                    onClickReply = { if (!rootComment.isDeleted) onOpenReply(rootComment) },
                    onClickReplySummary = { onViewReplies?.invoke(rootComment.id) },
                    onMenuClick = { onCommentMenu?.invoke(rootComment) },
                )
                // The spacer and divider belong to the same item as the root card, so the list's
                // item spacing does not apply between them.
                Spacer(modifier = Modifier.height(MyukoTheme.paddings.medium))
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = MyukoTheme.paddings.huge),
                    color = MyukoTheme.colorScheme.componentStroke,
                )
                // The sort selector appears only when the caller can handle a sort change.
                if (onSortChange != null) {
                    CommentSortSelector(
                        sortType,
                        onSortChange,
                    )
                }
            }

            // Replies are keyed by comment id, so each card keeps its place and remembered state
            // when pages are added.
            distinctItems(replies, key = { it.id }) { reply ->
                val memberLevel = rememberMemberLevel(reply.levelId)
                // A blank replyToUserName is passed as null rather than as an empty name.
                CommentItemCard(
                    reply,
                    reply.isLiked,
                    false,
                    if (memberLevel.isMember()) memberLevel else null,
                    reply.dateText,
                    replyToUserName = reply.replyToUserName.ifBlank { null },
                    onToggleLike = { onToggleReplyLike(reply) },
                    onClickComment = {},
                    onClickReply = { onOpenReply(reply) },
                    onClickReplySummary = { onViewReplies?.invoke(reply.id) },
                    onMenuClick = { onCommentMenu?.invoke(reply) },
                )
            }

            // The loading row is its own trailing item and appears only while isLoading is true.
            if (isLoading) {
                item {
                    CommentLoadingIndicator()
                }
            }
        }

        // 评论菜单：聚焦时显示
        if (focusedCommentId != null && onMenuItemClick != null) {
            // The root is put first so the focused id can match either the root or any loaded
            // reply.
            val allComments = listOf(rootComment) + replies
            val focusedComment = allComments.findCommentById(focusedCommentId)
            // If no comment matches the focused id, isDeleted is false and the menu is not
            // restricted.
            val isDeleted = focusedComment?.isDeleted == true
            // visible is fixed to true, so the menu is hidden by the caller clearing
            // focusedCommentId. The moderation flag is passed as isOwn.
            CommentMenu(
                visible = true,
                onClick = onMenuItemClick,
                onDismiss = { onMenuDismiss?.invoke() },
                isOwn = canModerate,
                canReport = canReport,
                isRestricted = isDeleted,
            )
        }
    }
}

/**
 * Draws a 44dp bar with the title at the start and a close icon at the end, followed by a
 * full-width divider.
 */
@Composable
private fun CommentDetailHeader(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MyukoTheme.colorScheme
    Column(modifier = modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(start = MyukoTheme.paddings.huge, end = MyukoTheme.paddings.medium),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = "讨论详情",
                style = MyukoTheme.typography.bodyLarge,
                color = colorScheme.textAndIconColorPrimary,
                modifier = Modifier.align(Alignment.CenterStart),
            )
            // clickable is applied before padding and size, so the tappable area is the 14dp icon
            // plus its medium padding on every side. No interaction source is supplied, and the
            // indication is the focus-ring-only one from the composition local.
            Icon(
                imageVector = AppIcons.PlayCommentClose,
                contentDescription = "关闭",
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        enabled = true,
                        onClick = onClose,
                    )
                    .padding(MyukoTheme.paddings.medium)
                    .size(14.dp),
                tint = colorScheme.textAndIconColorPrimary,
            )
        }
        HorizontalDivider(color = colorScheme.componentStroke)
    }
}

/** The spinner row under the replies while more of them load. */
@Composable
internal fun CommentLoadingIndicator(modifier: Modifier = Modifier) {
    // Fills the width and centres the ring, with medium vertical padding so the row does not sit
    // flush against the last reply.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = MyukoTheme.paddings.medium),
        contentAlignment = Alignment.Center,
    ) {
        // The ring is 24dp wide, with a stroke taken from the theme's extra-small padding and the
        // brand colour.
        RingProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = MyukoTheme.colorScheme.brandColor,
            strokeWidth = MyukoTheme.paddings.extraSmall,
        )
    }
}
