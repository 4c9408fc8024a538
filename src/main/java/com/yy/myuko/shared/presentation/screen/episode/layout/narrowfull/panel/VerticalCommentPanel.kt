/*
 * Draws the episode comment panel. The panel shows one of three views, picked from CommentState: a
 * report form, one comment's reply thread, or the top-level comment list. Every user interaction
 * becomes a CommentAction sent through a single onCommentAction callback. The panel keeps no state
 * of its own, so it only changes when the caller passes back an updated CommentState. Menu picks
 * from both the detail view and the list view go through handleCommentMenuAction, which reads the
 * menu's target comment from that same state.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.comment.ReplyTargetContext
import com.yy.myuko.shared.presentation.screen.episode.comment.ReportReason
import com.yy.myuko.shared.presentation.screen.episode.comment.findCommentById
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentDetailContent
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentListContent
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentMenuItem
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

/**
 * Fixed height of the panel header row. The back button and the centred title are both aligned
 * inside this box.
 */
private val HeaderHeight = 48.dp

/**
 * Header row with a dismiss button at the start and a centred title. The title adds the count in
 * parentheses only when the count is positive, so a count of 0 or a negative count shows just the
 * bare label.
 */
@Composable
internal fun CommentPanelHeader(
    count: Int,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Reads the theme once so that padding, typography and colour all come from the same theme
    // object.
    val theme = MyukoTheme
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(HeaderHeight)
            .padding(horizontal = theme.paddings.huge)
    ) {
        IconButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.CenterStart)
        ) {
        }
        Text(
            text = "评论" + (if (count > 0) "（$count）" else ""),
            style = theme.typography.bodyMedium,
            color = theme.colorScheme.textAndIconColorPrimary,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.align(Alignment.Center)
        )
    }
}

/**
 * Stateless container that maps CommentState onto a view and turns each callback from the child
 * widgets into a CommentAction. The modifier sizes the outer column. contentModifier is applied
 * only to the list header. bottomBarHeight becomes bottom padding in both scrolling views, so
 * their last items are not hidden behind a bottom bar.
 */
@Composable
fun VerticalCommentPanelContent(
    commentState: CommentState,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    onCommentAction: (CommentAction) -> Unit = {},
    contentModifier: Modifier = Modifier,
    bottomBarHeight: Dp = 0.dp
) {
    // These values are read from the state snapshot of this composition. Lambdas further down that
    // read commentState directly see the same snapshot, because it is the same parameter.
    val detailComment = commentState.detailComment
    val replySortBy = commentState.replySortBy
    val replyHasMore = commentState.replyHasMore
    val isLoadingReplies = commentState.isLoadingReplies
    val reportTargetComment = commentState.reportTargetComment
    val reportReason = commentState.reportReason
    val reportDescription = commentState.reportDescription
    val reportBlockUser = commentState.reportBlockUser

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The branches have a fixed priority: an active report target beats an open detail
        // comment, and an open detail comment beats the list. So a report opened from the detail
        // view replaces that view until DismissReport clears the report target.
        when {
            reportTargetComment != null -> {
                val safeReason = reportReason
                // On submit, if the user has not chosen a reason, ReportReason.Other is used. The
                // description and the block-user flag come from the current state. The block-user
                // option is shown only when the report target's canBlock is set.
                CommentReportPanel(
                    reason = safeReason,
                    reportDescription = reportDescription,
                    targetCommentPreview = reportTargetComment.comment,
                    blockUser = reportBlockUser,
                    showBlockUser = reportTargetComment.canBlock,
                    onReasonSelected = { onCommentAction(CommentAction.UpdateReportReason(it)) },
                    onDescriptionChanged = { onCommentAction(CommentAction.UpdateReportDescription(it)) },
                    onBlockUserChanged = { onCommentAction(CommentAction.UpdateReportBlockUser(it)) },
                    onDismiss = { onCommentAction(CommentAction.DismissReport) },
                    onSubmit = {
                        onCommentAction(
                            CommentAction.Report(
                                reportTargetComment,
                                (commentState.reportReason ?: ReportReason.Other),
                                commentState.reportDescription,
                                commentState.reportBlockUser
                            )
                        )
                    },
                    modifier = Modifier.weight(1f)
                )
            }
            // A like toggle is sent only for a non-blank id, so a comment without an id ignores
            // like taps. For a reply to a reply, rootId is the thread root, while replyToCommentId
            // and parentId both point at the tapped reply. Load-more asks for the page after
            // replyPageIndex, for example page 3 when the index is 2.
            detailComment != null -> {
                CommentDetailContent(
                    rootComment = detailComment,
                    replies = detailComment.replies,
                    modifier = Modifier.weight(1f),
                    onClose = { onCommentAction(CommentAction.CloseDetail) },
                    onToggleRootLike = {
                        detailComment.id.takeIf { id -> id.isNotBlank() }
                            ?.let { id -> onCommentAction(CommentAction.ToggleLike(id)) }
                    },
                    onToggleReplyLike = { reply ->
                        reply.id.takeIf { id -> id.isNotBlank() }
                            ?.let { id -> onCommentAction(CommentAction.ToggleLike(id)) }
                    },
                    onOpenReply = { reply ->
                        val target = ReplyTargetContext(
                            rootId = detailComment.id,
                            replyToCommentId = reply.id,
                            replyToUserId = reply.userId,
                            replyToUserName = reply.name,
                            parentId = reply.id,
                        )
                        onCommentAction(CommentAction.ShowInput(target))
                    },
                    sortType = replySortBy,
                    onSortChange = { onCommentAction(CommentAction.ChangeReplySortBy(it)) },
                    onLoadMore = {
                        onCommentAction(CommentAction.LoadReplies(detailComment.id, commentState.replyPageIndex + 1))
                    },
                    hasMore = replyHasMore,
                    isLoading = isLoadingReplies,
                    bottomPadding = bottomBarHeight,
                    onCommentMenu = { onCommentAction(CommentAction.ShowMenu(it.id)) },
                    focusedCommentId = commentState.menuVisibleCommentId,
                    canModerate = commentState.isMenuOwnedByCurrentUser,
                    canReport = commentState.canReportMenuTarget,
                    onMenuItemClick = {
                        handleCommentMenuAction(it, commentState, onCommentAction)
                    },
                    onMenuDismiss = {
                        onCommentAction(CommentAction.HideMenu)
                    }
                )
            }
            else -> {
                // In the list, a reply targets the comment itself, so rootId, replyToCommentId and
                // parentId are all that comment's id. Pull-to-refresh sends Refresh and always
                // returns true. isLoadingComments is always passed as false. A report tap sends
                // ShowReport only when findCommentById locates the id in the current comments;
                // otherwise nothing happens.
                CommentListContent(
                    comments = commentState.comments,
                    isLoadingMore = commentState.isLoadingMore,
                    isRefreshing = commentState.isPullToRefresh,
                    isSortSwapping = commentState.isSortingComments,
                    isLoadingComments = false,
                    hasMore = commentState.hasMore,
                    sortType = commentState.sortBy,
                    modifier = Modifier.weight(1f),
                    canPull = {
                        onCommentAction(CommentAction.Refresh)
                        true
                    },
                    onLoadMore = { onCommentAction(CommentAction.LoadMore) },
                    onItemLikeClick = { commentId: String ->
                        onCommentAction(CommentAction.ToggleLike(commentId))
                    },
                    onItemCommentClick = { onCommentAction(CommentAction.ShowDetail(it)) },
                    onItemReplyClick = { comment ->
                        val target = ReplyTargetContext(
                            rootId = comment.id,
                            replyToCommentId = comment.id,
                            replyToUserId = comment.userId,
                            replyToUserName = comment.name,
                            parentId = comment.id,
                        )
                        onCommentAction(CommentAction.ShowInput(target))
                    },
                    onReportClick = { commentId ->
                        commentState.comments.findCommentById(commentId)
                            ?.let { onCommentAction(CommentAction.ShowReport(it)) }
                    },
                    onSortChange = { onCommentAction(CommentAction.ChangeSortBy(it)) },
                    header_modifier = contentModifier,
                    header = {
                        CommentPanelHeader(
                            count = commentState.totalCount,
                            onDismiss = onDismissRequest,
                            modifier = contentModifier
                        )
                    },
                    bottomPadding = bottomBarHeight,
                    onItemMoreClick = { onCommentAction(CommentAction.ShowMenu(it.id)) },
                    selectedCommentId = commentState.menuVisibleCommentId,
                    onMenuItemClick = {
                        handleCommentMenuAction(it, commentState, onCommentAction)
                    },
                    onMenuDismiss = {
                        onCommentAction(CommentAction.HideMenu)
                    },
                    errorMessage = commentState.loadError,
                    isLoadMoreFailed = commentState.loadMoreFailed
                )
            }
        }
    }
}

/**
 * Builds count sample comments. Comment i is dated i hours before now, for example i = 2 gives now
 * − 7,200,000 ms, and has i × 10 likes. Each comment gets a random 0 to 2 replies, and reply j is
 * dated j × 10 minutes before that same now. Names and contents cycle by index modulo the list
 * size of 5.
 */
private fun generateFakeComments(count: Int): List<Comment> {
    val names = listOf("用户A", "用户B", "用户C", "用户D", "用户E")
    val contents = listOf("这个视频太精彩了！", "期待下一集！", "演员演技在线！", "剧情紧凑好看！", "已经三连了！")

    return List(count) { i ->
        // One timestamp per comment, shared with its replies
        val now = currentTimeMillis()
        Comment(
            name = names[i % names.size],
            date = now - 1000 * 60 * 60 * i.toLong(),
            comment = contents[i % contents.size],
            totalLikes = i.toLong() * 10,
            replies = List((0..2).random()) { j ->
                Comment(
                    name = "回复$j",
                    date = now - 1000 * 60 * 10 * j.toLong(),
                    comment = "这是第${j}条回复",
                    totalLikes = j.toLong() * 2
                )
            }
        )
    }
}

/**
 * Turns a menu selection into actions aimed at commentState.menuTargetComment. If there is no menu
 * target, the function returns without sending anything, and that includes HideMenu.
 */
fun handleCommentMenuAction(
    menuItem: CommentMenuItem,
    commentState: CommentState,
    onCommentAction: (CommentAction) -> Unit
) {
    val comment = commentState.menuTargetComment ?: return
    when (menuItem) {
        // Choosing reply from the menu opens the comment's detail thread; it does not open the
        // input directly.
        CommentMenuItem.REPLY -> {
            onCommentAction(CommentAction.ShowDetail(comment))
        }

        CommentMenuItem.COPY -> {
            onCommentAction(CommentAction.CopyComment(comment.comment))
        }

        // The report form opens only if the target comment allows reporting. Either way, the menu
        // is still hidden afterwards.
        CommentMenuItem.REPORT -> {
            if (comment.canReport) {
                onCommentAction(CommentAction.ShowReport(comment))
            }
        }

        CommentMenuItem.DELETE -> {
            onCommentAction(CommentAction.RequestDeleteComment(comment.id))
        }
    }
    // Sent after the item's own action whenever a target exists, so the menu closes for every
    // item, even when REPORT sent nothing.
    onCommentAction(CommentAction.HideMenu)
}
