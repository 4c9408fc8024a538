/*
 * Shows a comment thread as a full-size panel that slides in and out, with a reply composer pinned
 * below it. The thread list and the composer are widget composables; this function wires the
 * caller's state and callbacks into them, and thread interactions first drop input focus through
 * one shared lambda. The composer's reply target comes from detailInputReplyTarget. That function
 * uses a page-supplied target only when its rootId matches the open comment, otherwise the
 * comment's default target, and no target at all when the comment id is blank. The target decides
 * whether a send goes out as a reply or as a plain comment, and which draft entry the composer
 * reads and writes.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.comment.repository.CommentSortType
import com.yy.myuko.shared.presentation.screen.episode.EpisodeScreenWidgets
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentDetailContent
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentInputComponent
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentInputMode
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentMenuItem
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment

/**
 * Holds no state of its own: visibility, sort order, drafts and sending flags all come from the
 * caller, and user actions leave through the callback parameters, where a null callback makes that
 * action do nothing.
 */
@Composable
fun EpisodeScreenWidgets.CommentDetails(
    comment: Comment,
    visible: Boolean,
    context: ReplyTargetContext? = null,
    onCloseClick: () -> Unit,
    onItemUserAvatarClick: (Comment) -> Unit,
    onItemUserNameClick: (Comment) -> Unit,
    onItemRefNameClick: (Comment) -> Unit,
    onItemCommentClick: (Comment) -> Unit,
    onItemLikeClick: (Comment) -> Unit,
    onItemReplyClick: (Comment) -> Unit,
    onItemMenuClick: (Comment) -> Unit,
    isReplyEnabled: Boolean = true,
    onReplySubmit: ((
        content: String,
        parentId: String,
        rootId: String,
        replyToUserId: String,
        replyToUserName: String,
        replyToCommentId: String
    ) -> Unit)? = null,
    onCommentSubmit: ((String) -> Unit)? = null,
    sortType: CommentSortType = CommentSortType.HOT,
    onSortTypeChange: ((CommentSortType) -> Unit)? = null,
    onSortDismiss: (() -> Unit)? = null,
    isLoading: Boolean = false,
    isSending: Boolean = false,
    highlightId: String? = null,
    onTextChange: ((String) -> Unit)? = null,
    isTopComment: Boolean = false,
    isOwner: Boolean = false,
    onMenuItemClick: ((CommentMenuItem) -> Unit)? = null,
    onMenuDismiss: (() -> Unit)? = null,
    onInputDismiss: (() -> Unit)? = null,
    maxLength: Long = 0L,
    drafts: Map<String, CommentDraft> = emptyMap(),
    draftKeys: Set<String> = emptySet(),
    onDraftSubmit: ((String, String) -> Unit)? = null
) {
    // The enter offset is twice the content height, so a 600px panel starts 1200px below its place
    // and slides up, while exit moves it down by one height; both run for 400 ms. The content
    // block is composed only while visible or animating, so the lambdas below exist only then.
    AnimatedVisibility(
        visible = visible
        , enter = slideInVertically(
            tween(400, easing = LinearOutSlowInEasing)
        ) { fullHeight -> fullHeight * 2 }
        , exit = slideOutVertically(
            tween(400, easing = LinearOutSlowInEasing)
        ) { fullHeight -> fullHeight }
    ) {
        // Clears focus, hides the keyboard and notifies the input dismissal.
        val focusManager = LocalFocusManager.current
        // The controller can be null when no software keyboard is available; the safe call then
        // skips hiding, but focus is still cleared and onInputDismiss still fires.
        val keyboardController = LocalSoftwareKeyboardController.current
        val dismissInputFocus: () -> Unit = {
            focusManager.clearFocus()
            keyboardController?.hide()
            onInputDismiss?.invoke()
        }

        // The content below takes weight 1f, so it fills whatever height the composer leaves and
        // the composer stays at the bottom edge.
        Column(
            Modifier
                .fillMaxSize()
                .background(MyukoTheme.colorScheme.bgColorPage),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Like and reply actions run dismissInputFocus before forwarding, so the keyboard
            // closes before the caller reacts. The root like passes the open comment itself, while
            // reply likes and reply opens pass the tapped reply.
            CommentDetailContent(
                // Tapping comment content closes the composer/keyboard.
                modifier = Modifier.weight(1f).pointerInput(Unit) {
                    // Only the onTap handler is given, so the dismissal runs on a completed tap
                    // rather than on every pointer event in the list.
                    detectTapGestures(onTap = { dismissInputFocus() })
                },
                rootComment = comment,
                replies = comment.replies,
                onClose = onCloseClick,
                onToggleRootLike = { dismissInputFocus(); onItemLikeClick(comment) },
                onToggleReplyLike = { dismissInputFocus(); onItemLikeClick(it) },
                onOpenReply = { dismissInputFocus(); onItemReplyClick(it) },
                sortType = sortType,
                onSortChange = onSortTypeChange,
                onLoadMore = onSortDismiss,
                hasMore = isLoading,
                isLoading = isSending,
                onCommentMenu = { dismissInputFocus(); onTextChange?.invoke(it.id) },
                focusedCommentId = highlightId,
                canModerate = isTopComment,
                canReport = isOwner,
                onMenuItemClick = onMenuItemClick,
                onMenuDismiss = onMenuDismiss
            )
            // Drafts are keyed by the reply target's parent id.
            val commentInputReplyTarget =
                detailInputReplyTarget(comment, context)
            // The key is computed even when no reply target exists, by passing a null parentId, so
            // the composer always receives a draft key and the onDraftChange lambda always reports
            // one.
            val commentDraftKey =
                commentDraftKey(commentInputReplyTarget?.parentId)
            // The reply name is shown only while a reply target exists. A missing draft falls back
            // to an empty one, and sending comes from draftKeys rather than the drafts map.
            // The composer shows only while replying is enabled.
            if (isReplyEnabled) {
                // The send path is chosen from the resolved target, not from context directly.
                // With context null but a non-blank comment id, the root's default target can
                // still make a send a reply.
                CommentInputComponent(
                    mode = CommentInputMode.BottomSheet,
                    replyToUserName = commentInputReplyTarget?.replyToUserName,
                    onSend = { content ->
                        if (commentInputReplyTarget != null) {
                            // The target's fields are forwarded in the order of the onReplySubmit
                            // parameters; if that callback is null, the typed text is not sent
                            // anywhere.
                            onReplySubmit?.invoke(
                                content,
                                commentInputReplyTarget.parentId,
                                commentInputReplyTarget.rootId,
                                commentInputReplyTarget.replyToUserId,
                                commentInputReplyTarget.replyToUserName,
                                commentInputReplyTarget.replyToCommentId
                            )
                        } else {
                            // Reached only when no target was resolved, for example when the open
                            // comment's id is blank.
                            onCommentSubmit?.invoke(content)
                        }
                    },
                    onEscape = dismissInputFocus,
                    focusRequestCount = maxLength,
                    draftKey = commentDraftKey,
                    draft = drafts[commentDraftKey] ?: CommentDraft(),
                    isSending = commentDraftKey in draftKeys,
                    onDraftChange = { text -> onDraftSubmit?.invoke(commentDraftKey, text) },
                    onCancelReply = if (context?.isTemporaryReplyTarget == true) dismissInputFocus else null
                )
            }
        }
    }
}

/**
 * The detail composer's reply target: the page's target inside this thread, else the thread's
 * root comment itself; null while no comment is open, so the text goes out as a comment.
 */
internal fun detailInputReplyTarget(comment: Comment, context: ReplyTargetContext?): ReplyTargetContext? =
    if (comment.id.isBlank()) null else context?.takeIf { it.rootId == comment.id } ?: comment.detailDefaultReplyTarget()
