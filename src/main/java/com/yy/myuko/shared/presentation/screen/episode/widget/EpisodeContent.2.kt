/*
 * Turns gestures on the episode screen into CommentAction intents and wires the danmaku input bar
 * to its draft and playback controller. The report panel, like, reply and menu helpers each build
 * an action from a Comment and hand it to an optional onIntent callback. When onIntent is null,
 * these gestures do nothing. The danmaku bar reads its text and sending flag from a
 * DanmakuInputDraft and forwards open, close and focus events to the controller. A Modifier
 * extension paints the dynamic skin wallpaper behind the episode content.
 */
package com.yy.myuko.shared.presentation.screen.episode.widget

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

import com.yy.myuko.business.skins.ui.skinsBackground
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentState
import com.yy.myuko.shared.presentation.screen.episode.comment.ReplyTargetContext
import com.yy.myuko.shared.presentation.screen.episode.comment.ReportReason
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentMenuItem
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputBar
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuInputPlaybackController
import com.yy.myuko.shared.presentation.screen.episode.component.DanmakuSendConfig
import com.yy.myuko.shared.presentation.screen.episode.domain.Comment
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.CommentReportPanel
import com.yy.myuko.shared.presentation.screen.episode.review.ReviewAction
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuInputDraft

@Composable
private fun ColumnScope.reportPanelContent(
    state: CommentState,
    comment: Comment,
    onIntent: ((CommentAction) -> Unit)?
) {
    // Each panel field is read from CommentState, and each edit is sent back as an Update* action,
    // so the panel only changes once the state holder stores the new value and recomposes.
    CommentReportPanel(
        reason = state.reportReason,
        description = state.reportDescription,
        comment = comment.comment,
        blockUser = state.reportBlockUser,
        canBlock = comment.canBlock,
        onReasonChange = { reason -> onIntent?.invoke(CommentAction.UpdateReportReason(reason)) },
        onDescriptionChange = { value -> onIntent?.invoke(CommentAction.UpdateReportDescription(value)) },
        onBlockUserChange = { checked -> onIntent?.invoke(CommentAction.UpdateReportBlockUser(checked)) },
        onDismiss = { onIntent?.invoke(CommentAction.DismissReport) },
        onSubmit = {
            val reason = state.reportReason ?: ReportReason.Other
            val description = state.reportDescription
            if (onIntent != null) {
                // Report values come from the state given to this composition. If no reason was
                // picked, reportReason is null and the report goes out with ReportReason.Other.
                onIntent(
                    CommentAction.Report(
                        comment = comment,
                        reason = reason,
                        description = description,
                        blockUser = state.reportBlockUser
                    )
                )
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}

private fun ignoreReviewAction(action: ReviewAction) = Unit

private fun ignoreText(value: String) = Unit

private fun ignoreSendConfig(config: DanmakuSendConfig) = Unit

private fun ignoreComment(comment: Comment) = Unit

private fun ignoreCommentSelection(comment: Comment) = Unit

private fun ignoreSend(text: String, danmakuConfig: DanmakuSendConfig) = Unit

/**
 * Runs the action at once on the caller's thread and adds nothing around it.
 */
private fun invokeOpenInput(action: () -> Unit) {
    action()
}

private fun noOpAction() = Unit

private fun noOpDismiss() = Unit

private fun toggleLike(
    onIntent: ((CommentAction) -> Unit)?,
    comment: Comment
) {
    // A blank id dispatches nothing. For example, an id of "" or "  " becomes null through takeIf,
    // so no ToggleLike is sent.
    val targetId = comment.id.takeIf { it.isNotBlank() }
    if (targetId != null) {
        onIntent?.invoke(CommentAction.ToggleLike(id = targetId))
    }
}

private fun showReplyInput(
    onIntent: ((CommentAction) -> Unit)?,
    rootComment: Comment?,
    comment: Comment
) {
    // With no rootComment, the tapped comment counts as its own thread root, so rootId equals
    // comment.id. A reply to a nested reply keeps the root's id while replyToId points at the
    // nested one. autoFocus asks the input to take focus when shown.
    onIntent?.invoke(
        CommentAction.ShowInput(
            target = ReplyTargetContext(
                rootId = rootComment?.id ?: comment.id,
                replyToId = comment.id,
                replyToUserId = comment.userId,
                replyToUserName = comment.name,
                replyToCommentId = comment.id,
                autoFocus = true
            )
        )
    )
}

private fun postReply(
    onIntent: ((CommentAction) -> Unit)?,
    content: String,
    parentId: String,
    rootId: String,
    replyToUserId: String,
    replyToUserName: String,
    replyToCommentId: String
) {
    // All fields pass through as given. Nothing here checks for empty content or blank ids.
    onIntent?.invoke(
        CommentAction.PostReply(
            content = content,
            parentId = parentId,
            rootId = rootId,
            replyToUserId = replyToUserId,
            replyToUserName = replyToUserName,
            replyToCommentId = replyToCommentId
        )
    )
}

private fun closeDanmakuInput(controller: DanmakuInputPlaybackController) {
    // Gives the controller the same close signal the input bar sends through onInputClosed.
    controller.onInputClosed()
}

/**
 * 渲染弹幕输入条。
 */
@Composable
private fun AnimatedVisibilityScope.danmakuInputContent(
    draft: DanmakuInputDraft,
    onDraftChange: (String) -> Unit,
    onSend: (String, DanmakuSendConfig) -> Unit,
    onConfigChange: (DanmakuSendConfig) -> Unit,
    danmakuConfig: DanmakuSendConfig,
    inputPlaybackController: DanmakuInputPlaybackController
) {
    // Text, resetVersion and isSending all come from the draft, so edits only show once
    // onDraftChange updates the draft. The open, close and focus events go straight to the
    // controller's methods.
    DanmakuInputBar(
        onSend = { content, config -> onSend(content, config) },
        config = danmakuConfig,
        onConfigChange = onConfigChange,
        value = draft.text,
        resetVersion = draft.resetVersion,
        isSending = draft.isSending,
        onValueChange = onDraftChange,
        onInputOpened = inputPlaybackController::onInputOpened,
        onInputClosed = inputPlaybackController::onInputClosed,
        onInputFocused = inputPlaybackController::onInputFocused
    )
}

/**
 * 动态皮肤壁纸动态背景。
 */
fun Modifier.episodeContentSkinsBackground(): Modifier = composed {
    // Scale, alignment and wallpaper url come from the fixed EpisodeContentSkinsBackgroundSpec.
    // The theme's page colour is passed as the colour, and isDynamic is always true.
    val spec = EpisodeContentSkinsBackgroundSpec
    val contentScale = spec.contentScale
    val alignment = spec.alignment
    skinsBackground(
        color = MyukoTheme.colorScheme.bgColorPage,
        contentScale = contentScale,
        alignment = alignment,
        isDynamic = true,
        url = spec.url
    )
}

/**
 * 统一把评论菜单语义映射到页面动作。
 */
fun mapMenuItemToCommentAction(
    menuItem: CommentMenuItem,
    targetComment: Comment,
    rootId: String?
): CommentAction {
    // This when is an expression with no else, so it must cover every CommentMenuItem case. REPLY
    // builds the same reply target as showReplyInput, and a null rootId makes the target comment
    // the root.
    return when (menuItem) {
        CommentMenuItem.REPLY -> CommentAction.ShowInput(
            target = ReplyTargetContext(
                rootId = rootId ?: targetComment.id,
                replyToId = targetComment.id,
                replyToUserId = targetComment.userId,
                replyToUserName = targetComment.name,
                replyToCommentId = targetComment.id,
                autoFocus = true
            )
        )
        CommentMenuItem.COPY -> CommentAction.CopyComment(comment = targetComment.comment)
        CommentMenuItem.REPORT -> {
            // Report is only offered for reportable comments. If canReport is false, picking
            // REPORT just closes the menu through HideMenu.
            if (targetComment.canReport) {
                CommentAction.ShowReport(comment = targetComment)
            } else {
                CommentAction.HideMenu
            }
        }
        // Only the comment id is sent. The action is a request, so the actual delete happens
        // wherever RequestDeleteComment is handled.
        CommentMenuItem.DELETE -> CommentAction.RequestDeleteComment(commentId = targetComment.id)
    }
}
