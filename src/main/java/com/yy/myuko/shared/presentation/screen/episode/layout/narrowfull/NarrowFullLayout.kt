package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentAction
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentDraft
import com.yy.myuko.shared.presentation.screen.episode.comment.ReplyTargetContext
import com.yy.myuko.shared.presentation.screen.episode.comment.commentDraftKey
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentInputComponent
import com.yy.myuko.shared.presentation.screen.episode.comment.widget.CommentInputMode
import com.yy.myuko.shared.presentation.screen.episode.component.ErrorOverlay
import com.yy.myuko.shared.presentation.screen.episode.component.ErrorPanelForm
import com.yy.myuko.shared.presentation.screen.episode.component.playbackErrorPanelContent

const val DefaultValue = 0

internal val VerticalLayoutLogger = logger("VerticalPlayerDebug")

/**
 * Modifier order matters here: clickable comes before padding, so taps on the outer margin still
 * open the input. Clip and background come after padding, so the rounded pill is drawn inset from
 * the edges.
 */
@Composable
private fun CommentInputPlaceholder(
    onClick: () -> Unit,
    onWidthChanged: ((Dp) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = MyukoTheme.colorScheme
    val density = LocalDensity.current

    Box(
        modifier = modifier
            .fillMaxWidth()
            .onSizeChanged { size ->
                // Reports the measured height of the placeholder.
                onWidthChanged?.invoke(
                    with(density) { size.height.toDp() },
                )
            }
            .clickable(onClick = onClick, indication = LocalFocusRingOnlyIndication.current, interactionSource = null)
            .padding(
                horizontal = MyukoTheme.paddings.huge,
                vertical = MyukoTheme.paddings.mediumLarge,
            )
            .clip(MyukoTheme.shapes.full)
            .background(colors.bgColorSecondaryContainer),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = "你也来发一条有趣的评论吧～",
            modifier = Modifier.padding(
                horizontal = MyukoTheme.paddings.huge,
                vertical = MyukoTheme.paddings.medium,
            ),
            color = colors.textAndIconColorAverage,
            style = MyukoTheme.typography.bodyMedium,
        )
    }
}

/**
 * BoxScope is needed so the input can be aligned to the bottom of the parent Box.
 */
@Composable
fun BoxScope.FullScreenCommentInputLayer(
    visible: Boolean,
    context: ReplyTargetContext?,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onCommentAction: (CommentAction) -> Unit,
    drafts: Map<String, CommentDraft> = emptyMap(),
    sendingKeys: Set<String> = emptySet(),
) {
    // Drawn before the input so the input sits above it and keeps its own taps. A tap anywhere
    // else on the screen hides the input. This box is outside AnimatedVisibility, so it goes away
    // at once when hidden while the input fades out.
    if (visible) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    indication = LocalFocusRingOnlyIndication.current,
                    interactionSource = null,
                ) { onCommentAction(CommentAction.HideInput) },
        )
    }
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut(),
        modifier = Modifier.align(Alignment.BottomCenter),
    ) {
        // A null context gives the key for a top-level comment, so replies to each parent and the
        // top-level comment each keep their own draft and sending state.
        val draftKey = commentDraftKey(context?.parentId)
        CommentInputComponent(
            mode = CommentInputMode.FullScreen,
            replyToUserName = context?.replyToUserName,
            onSend = { content ->
                if (context != null) {
                    // A reply needs every field from the context. A top-level comment needs only
                    // the text.
                    onCommentAction(CommentAction.PostReply(
                        content = content,
                        rpid = context.parentId,
                        root = context.rootId,
                        replyToUserId = context.replyToUserId,
                        replyToUserName = context.replyToUserName,
                        replyToCommentId = context.replyToCommentId,
                    ))
                } else {
                    onCommentAction(CommentAction.PostComment(content))
                }
                onCommentAction(CommentAction.HideInput)
            },
            onEscape = { onCommentAction(CommentAction.HideInput) },
            isExpanded = expanded,
            onExpandedChange = onExpandedChange,
            draftKey = draftKey,
            draft = drafts[draftKey] ?: CommentDraft(),
            onDraftChange = { text -> onCommentAction(CommentAction.UpdateDraft(draftKey, text)) },
            isSending = draftKey in sendingKeys,
        )
    }
}

@Composable
fun PagePlayerUnavailable(
    onRetry: () -> Unit,
    onFeedback: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The black background covers the whole page behind the error panel.
    ErrorOverlay(
        model = playbackErrorPanelContent(
            message = "播放出了点问题，重试一下",
            isLoading = false,
            onBack = {},
            onRetry = onRetry,
            onFeedback = onFeedback,
        ),
        form = ErrorPanelForm.PortraitFull,
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    )
}
