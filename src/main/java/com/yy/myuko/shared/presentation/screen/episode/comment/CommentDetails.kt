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
 * Full-screen detail panel for one comment and its replies, with a composer pinned below that
 * either replies to a target or posts a top-level comment.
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
    // Both directions take 400 ms; entry starts two heights below, e.g. an 800 px panel begins
    // 1600 px down, so it is fully off screen longer before sliding up.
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
        val keyboardController = LocalSoftwareKeyboardController.current
        // Every item action below calls this first, so the keyboard is closed before the caller
        // reacts; with no keyboard controller only the hide step is skipped.
        val dismissInputFocus: () -> Unit = {
            focusManager.clearFocus()
            keyboardController?.hide()
            onInputDismiss?.invoke()
        }

        // The content takes weight 1, so it fills the height the composer leaves and the composer
        // stays at the bottom.
        Column(
            Modifier
                .fillMaxSize()
                .background(MyukoTheme.colorScheme.bgColorPage),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The main comment's like passes the detail comment itself, while reply likes pass the
            // tapped reply.
            CommentDetailContent(
                // Tapping comment content closes the composer/keyboard.
                modifier = Modifier.weight(1f).pointerInput(Unit) {
                    detectTapGestures(onTap = { dismissInputFocus() })
                },
                comment = comment,
                replies = comment.replies,
                onCloseClick = onCloseClick,
                onItemLikeClick = { dismissInputFocus(); onItemLikeClick(comment) },
                onItemReplyLikeClick = { dismissInputFocus(); onItemLikeClick(it) },
                onItemReplyClick = { dismissInputFocus(); onItemReplyClick(it) },
                sortType = sortType,
                onSortTypeChange = onSortTypeChange,
                onSortDismiss = onSortDismiss,
                isLoading = isLoading,
                isSending = isSending,
                isReplyEnabled = isReplyEnabled,
                onTextChange = { dismissInputFocus(); onTextChange?.invoke(it) },
                highlightId = highlightId,
                isTopComment = isTopComment,
                isOwner = isOwner,
                onMenuItemClick = onMenuItemClick,
                onMenuDismiss = onMenuDismiss
            )
            // Drafts are keyed by the reply target's parent id.
            val commentInputReplyTarget =
                detailInputReplyTarget(comment, context)
            val commentDraftKey =
                commentDraftKey(commentInputReplyTarget?.parentId)
            // The reply name is shown only while a reply target exists. A missing draft falls back
            // to an empty one, and hasDraft comes from draftKeys rather than the drafts map.
            CommentInputComponent(
                mode = CommentInputMode.BottomSheet,
                replyingToUserName = commentInputReplyTarget?.let { context?.replyToUserName },
                onSubmit = { content ->
                    if (commentInputReplyTarget != null) {
                        // All six target fields come from one resolved target, so parent, root and
                        // addressee stay consistent.
                        onReplySubmit?.invoke(
                            content,
                            commentInputReplyTarget.parentId,
                            commentInputReplyTarget.rootId,
                            commentInputReplyTarget.replyToUserId,
                            commentInputReplyTarget.replyToUserName,
                            commentInputReplyTarget.replyToCommentId
                        )
                    } else {
                        // With no reply target the text is a top-level comment; if the matching
                        // callback is null the submission is dropped.
                        onCommentSubmit?.invoke(content)
                    }
                },
                onInputDismiss = dismissInputFocus,
                maxLength = maxLength,
                draftKey = commentDraftKey,
                draft = drafts[commentDraftKey] ?: CommentDraft(),
                hasDraft = commentDraftKey in draftKeys,
                onDraftChange = { text -> onDraftSubmit?.invoke(commentDraftKey, text) },
                onCancelReply = if (context?.isTemporaryReplyTarget() == true) dismissInputFocus else null
            )
        }
    }
}
