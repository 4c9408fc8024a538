/*
 * Shows an episode's comment list above a bottom-sheet comment input, and keeps the input's focus
 * and keyboard in step with what the user touches. Every list interaction goes through one dismiss
 * routine that clears focus and hides the keyboard before the caller's callback runs. The Column
 * tracks whether anything inside it has focus, so a LaunchedEffect can drop that focus when the
 * page stops being current. Sending goes to the reply callback or the top-level callback depending
 * on replyContext. Drafts and expanded state live with the caller and are updated through
 * onAction, so this composable keeps only the focus flag. EmptyComment is a separate placeholder
 * for an empty list.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.EmptyItem
import com.yy.myuko.shared.presentation.screen.episode.EpisodeScreenWidgets
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentInputComponent
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentInputMode
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentListContent
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentMenuItem
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import com.yy.myuko.shared.presentation.widget.SingleText

/**
 * The caller owns list, drafts, expandedKeys and listState, and this composable only reads them.
 * When replyContext is non-null the input is in reply mode, and both its draft key and its send
 * path change with it.
 */
@Composable
fun EpisodeScreenWidgets.CommentsPage(
    list: List<Comment> = emptyList(),
    isLoading: Boolean = false,
    hasMore: Boolean = false,
    isRefreshing: Boolean = false,
    showSortBar: Boolean = true,
    sortType: CommentSortType = CommentSortType.HOT,
    replyContext: ReplyTargetContext? = null,
    onItemCommentClick: (Comment) -> Unit,
    isLoadMoreEnabled: (() -> Boolean)? = null,
    onCommentLongClick: ((Comment) -> Unit)? = null,
    onRefresh: (() -> Unit)? = null,
    onSubmit: ((String) -> Unit)? = null,
    onReplySubmit: ((String, String, String, String, String, String) -> Unit)? = null,
    onCommentIdClick: ((String) -> Unit)? = null,
    onSortChange: ((CommentSortType) -> Unit)? = null,
    onAction: ((CommentAction) -> Unit)? = null,
    highlightedCommentId: String? = null,
    onCommentIdAction: ((String) -> Unit)? = null,
    showHidden: Boolean = false,
    showAuthorOnly: Boolean = false,
    onMenuItemClick: ((CommentMenuItem) -> Unit)? = null,
    onRetry: (() -> Unit)? = null,
    currentUserId: Long = 0L,
    listState: LazyListState? = null,
    drafts: Map<String, CommentDraft> = emptyMap(),
    expandedKeys: Set<String> = emptySet(),
    selectedCommentId: String? = null,
    isLoadingMore: Boolean = false,
    isCurrentPage: Boolean = true,
    isReadOnly: Boolean = false,
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Focus is cleared and the keyboard hidden before the caller hears DismissInputFocus, so the
    // caller sees the input already released. If there is no keyboard controller, hiding is
    // skipped but focus is still cleared and the action still sent.
    val dismissCommentInputFocus: () -> Unit = {
        focusManager.clearFocus()
        keyboardController?.hide()
        onAction?.invoke(CommentAction.DismissInputFocus)
    }
    // Kept across recompositions and written only by the Column's onFocusChanged, so it is true
    // while the input or any other child holds focus.
    var hasCommentInputFocus by remember { mutableStateOf(false) }

    // Drop the input focus once this page is no longer the current one.
    LaunchedEffect(isCurrentPage) {
        // The effect reruns only when isCurrentPage changes and reads the focus flag at that
        // moment. If the page becomes current again, nothing is restored, and the user must tap
        // the input.
        if (!isCurrentPage && hasCommentInputFocus) {
            dismissCommentInputFocus()
        }
    }

    // onFocusChanged sits on the outer Column, so hasFocus covers the whole subtree: the list and
    // the input alike.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .onFocusChanged { hasCommentInputFocus = it.hasFocus },
    ) {
        CommentListContent(
            comments = list,
            isLoadingComments = isLoading,
            hasMore = hasMore,
            isRefreshing = isRefreshing,
            sortType = sortType,
            modifier = Modifier
                .weight(1f)
                .pointerInput(Unit) {
                    // The Unit key means the tap detector is set up once and is not restarted on
                    // recomposition. A tap on the list area dismisses the input even when no item
                    // callback fires.
                    detectTapGestures(onTap = { dismissCommentInputFocus() })
                },
            canPull = isLoadMoreEnabled,
            onLoadMore = onRefresh,
            // Only the page in view pages on; a read-only list does not pull to refresh.
            loadMoreEnabled = isCurrentPage,
            pullEnabled = !isReadOnly,
            onItemCommentClick = { comment -> dismissCommentInputFocus(); onItemCommentClick(comment) },
            onItemMoreClick = { comment -> dismissCommentInputFocus(); onCommentLongClick?.invoke(comment) },
            onItemLikeClick = { commentId -> dismissCommentInputFocus(); onCommentIdClick?.invoke(commentId) },
            // The list shows its sort bar only when given a sort callback.
            onSortChange = if (showSortBar) { newSort -> dismissCommentInputFocus(); onSortChange?.invoke(newSort) } else null,
            onReportClick = { commentId -> dismissCommentInputFocus(); onCommentIdAction?.invoke(commentId) },
            showTopDivider = showHidden,
            showBottomDivider = showAuthorOnly,
            onMenuItemClick = onMenuItemClick,
            onRetry = onRetry,
            listState = listState,
            selectedCommentId = selectedCommentId,
            isLoadingMore = isLoadingMore,
        )
        // The same key serves the draft lookup, the UpdateDraft action and the expanded check, so
        // each reply target keeps its own draft, apart from the top-level one with a null
        // parentId.
        val commentInputKey = commentDraftKey(replyContext?.parentId)
        CommentInputComponent(
            mode = CommentInputMode.BottomSheet,
            replyToUserName = replyContext?.replyToUserName,
            onSend = { text ->
                if (replyContext != null) {
                    // All six arguments are Strings in the order text, parentId, rootId,
                    // replyToUserId, replyToUserName, replyToCommentId. Swapping two of them still
                    // compiles, so the receiver must expect exactly this order.
                    onReplySubmit?.invoke(
                        text,
                        replyContext.parentId,
                        replyContext.rootId,
                        replyContext.replyToUserId,
                        replyContext.replyToUserName,
                        replyContext.replyToCommentId,
                    )
                } else {
                    // If onSubmit is null, the sent text goes nowhere and no error is raised.
                    onSubmit?.invoke(text)
                }
            },
            onEscape = dismissCommentInputFocus,
            draftKey = commentInputKey,
            draft = drafts[commentInputKey] ?: CommentDraft(),
            onDraftChange = { text ->
                onAction?.invoke(
                    CommentAction.UpdateDraft(
                        draftKey = commentInputKey,
                        text = text,
                    )
                )
            },
            isExpanded = expandedKeys.contains(commentInputKey),
            onCancelReply =
                if (replyContext != null) {
                    // In reply mode cancelling the reply dismisses focus. Top-level input passes
                    // null.
                    dismissCommentInputFocus
                } else {
                    // With null the input gets no cancel callback for top-level comments.
                    null
                },
        )
    }
}

/**
 * A centered placeholder for a list with no comments: an icon and one line of text, with equal
 * spacing (massive * 2) above and below.
 */
@Composable
fun EmptyComment(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(MyukoTheme.paddings.massive * 2))
        // Color.Unspecified turns off tinting, so the icon draws in its own colors rather than the
        // content color.
        Icon(
            imageVector = AppIcons.EmptyItem,
            contentDescription = "暂无评论",
            tint = Color.Unspecified,
        )

        Spacer(modifier = Modifier.height(MyukoTheme.paddings.large))

        SingleText(
            text = "暂无评论，快来抢沙发吧～",
            style = MyukoTheme.typography.bodySmall,
        )

        Spacer(modifier = Modifier.height(MyukoTheme.paddings.massive * 2))
    }
}
