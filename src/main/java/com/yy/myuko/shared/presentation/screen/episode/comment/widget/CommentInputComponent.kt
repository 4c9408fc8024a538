/*
 * Renders the comment composer and keeps its text in step with the caller's draft. The field holds
 * a local TextFieldValue seeded from the draft, each text edit is reported through onDraftChange,
 * and a send passes the trimmed text to onSend. Focus is requested when the full-screen input
 * opens and for each new positive focusRequestCount. The focus state decides whether Back closes
 * the bottom-sheet input. The mode adds the expand toggle in full screen, and isExpanded sets the
 * field's minimum height and line cap.
 */
package com.yy.myuko.shared.presentation.screen.episode.comment.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.screen.episode.comment.CommentDraft
import com.yy.myuko.shared.presentation.widget.SmallButton

/** Where the comment input sits: over the full-screen player, or at the bottom of a comment page. */
enum class CommentInputMode { FullScreen, BottomSheet }

/**
 * The comment composer: one text field bound to the draft of [draftKey], with a send button.
 * A non-null [replyToUserName] turns it into a reply to that user. The text is kept here per
 * draft key and reset version, and every edit goes out through [onDraftChange].
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CommentInputComponent(
    mode: CommentInputMode,
    replyToUserName: String?,
    onSend: (String) -> Unit,
    onEscape: () -> Unit,
    draftKey: String,
    draft: CommentDraft,
    onDraftChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isExpanded: Boolean = false,
    onExpandedChange: (Boolean) -> Unit = {},
    isSending: Boolean = false,
    focusRequestCount: Long = 0L,
    onCancelReply: (() -> Unit)? = null,
) {
    // A posted draft raises resetVersion, which starts the field over from the cleared text.
    var value by remember(draftKey, draft.resetVersion) {
        // The cursor starts at the end of the draft, e.g. offset 5 for a five-character draft. A
        // new draftKey also discards the local text and selection.
        mutableStateOf(TextFieldValue(draft.text, TextRange(draft.text.length)))
    }
    // One requester per composition, shared by both focus effects and the field's modifier.
    val focusRequester = remember { FocusRequester() }
    // Updated from onFocusChanged and read by the Back handler's enabled flag.
    var focused by remember { mutableStateOf(false) }
    // Back leaves the input: always over the full-screen player, at the page bottom only while typing.
    BackHandler(enabled = mode == CommentInputMode.FullScreen || focused, onBack = onEscape)
    // The full-screen input opens on top of the player to be typed into at once.
    LaunchedEffect(mode, draftKey) {
        if (mode == CommentInputMode.FullScreen) focusRequester.requestFocus()
    }
    // Each new request (e.g. tapping reply) focuses the field; 0 asks for nothing.
    LaunchedEffect(focusRequestCount) {
        if (focusRequestCount > 0L) focusRequester.requestFocus()
    }
    // The trimmed text is both the send gate and what is sent, so whitespace-only input cannot be
    // sent and "  hi " goes out as "hi".
    val content = value.text.trim()
    // While isSending is true, sending is off for both the button and the keyboard action.
    val canSend = content.isNotEmpty() && !isSending
    // Shared by the keyboard send action and the button, so both obey canSend.
    val send = { if (canSend) onSend(content) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorPage)
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.medium),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
    ) {
        // The reply header shows only in reply mode, and its cancel link only when onCancelReply
        // is given.
        if (replyToUserName != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "回复 @$replyToUserName",
                    modifier = Modifier.weight(1f),
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    style = MyukoTheme.typography.labelLarge,
                )
                if (onCancelReply != null) {
                    Text(
                        text = "取消",
                        modifier = Modifier.clickable(
                            interactionSource = null,
                            indication = LocalFocusRingOnlyIndication.current,
                            onClick = onCancelReply,
                        ),
                        color = MyukoTheme.colorScheme.textAndIconColorAverage,
                        style = MyukoTheme.typography.labelLarge,
                    )
                }
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The local value is set first. onDraftChange fires only when the text differs from
            // the draft, so cursor or selection moves alone are not reported.
            BasicTextField(
                value = value,
                onValueChange = { next ->
                    value = next
                    if (next.text != draft.text) onDraftChange(next.text)
                },
                modifier = Modifier
                    .weight(1f)
                    .clip(MyukoTheme.shapes.full)
                    .background(MyukoTheme.colorScheme.bgColorSecondaryContainer)
                    .padding(horizontal = MyukoTheme.paddings.large, vertical = MyukoTheme.paddings.small)
                    .heightIn(min = if (isExpanded) 96.dp else 0.dp)
                    .focusRequester(focusRequester)
                    .onFocusChanged { focused = it.isFocused },
                textStyle = MyukoTheme.typography.bodyMedium.copy(color = MyukoTheme.colorScheme.textAndIconColorPrimary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
                maxLines = if (isExpanded) 6 else 1,
                cursorBrush = SolidColor(MyukoTheme.colorScheme.textAndIconColorPrimary),
                decorationBox = { field ->
                    if (value.text.isEmpty()) {
                        // The placeholder is drawn under the field only while the text is empty;
                        // in reply mode it names the reply target.
                        Text(
                            text = if (replyToUserName != null) "回复 @$replyToUserName" else "说点什么吧～",
                            color = MyukoTheme.colorScheme.textAndIconColorAverage,
                            style = MyukoTheme.typography.bodyMedium,
                        )
                    }
                    field()
                },
            )
            // The toggle exists only in full screen. It asks the caller to flip isExpanded, which
            // moves the field between one line and up to six lines with a 96 dp minimum height.
            if (mode == CommentInputMode.FullScreen) {
                Text(
                    text = if (isExpanded) "收起" else "展开",
                    modifier = Modifier.clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        onClick = { onExpandedChange(!isExpanded) },
                    ),
                    color = MyukoTheme.colorScheme.textAndIconColorAverage,
                    style = MyukoTheme.typography.labelLarge,
                )
            }
            // The label reads 发送中 while sending, and the button is disabled whenever canSend is
            // false.
            SmallButton(onClick = send, text = if (isSending) "发送中" else "发送", enabled = canSend)
        }
    }
}
