/*
 * Renders the pieces of the review page. A card shows the author name, an optional member badge,
 * title badges and selectable review text, plus an overflow menu that offers edit and delete for
 * the user's own review or report for anyone else's. A confirm dialog appears while a review is
 * pending deletion. A bottom-sheet editor keeps a text field and `state.draftContent` in step in
 * both directions. Nothing here changes `ReviewState` directly: every user choice leaves through a
 * callback or an `onAction(ReviewAction)` call, and the new values come back in through `state`.
 */
package com.yy.myuko.shared.presentation.screen.episode.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.top
import com.yy.myuko.core.ui.foundation.widgets.MyukoCard
import com.yy.myuko.core.ui.foundation.widgets.MyukoModalBottomSheet
import com.yy.myuko.core.ui.foundation.widgets.VerticalSpacer
import com.yy.myuko.feature.textbubble.TextBubbleTextCenterLine
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.domain.review.model.VideoReview
import com.yy.myuko.shared.presentation.membership.component.MemberBadge
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.MoreActionButton
import com.yy.myuko.shared.presentation.widget.UserTitleBadges
import kotlinx.coroutines.flow.distinctUntilChanged

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReviewCard(
    review: VideoReview,
    isOwnReview: Boolean,
    isMenuTriggerVisible: Boolean,
    isMembershipEnabled: Boolean,
    memberBadgeLevel: MembershipLevel?,
    onContentPointerDown: () -> Unit,
    onReportClick: () -> Unit,
    onEditClick: () -> Unit,
    onDeleteClick: () -> Unit,
) {
    // Each card keeps its own remembered menu state, so opening one card's menu leaves the others
    // closed, and the state resets when the card leaves composition.
    var menuExpanded by remember { mutableStateOf(false) }
    val titles = review.titles
    MyukoCard(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (isMenuTriggerVisible) {
                    // The card reserves 32.dp below itself only while the menu trigger is shown;
                    // otherwise the bare `Modifier` leaves the layout unchanged.
                    Modifier.padding(bottom = 32.dp)
                } else {
                    Modifier
                },
            ),
        backgroundColor = MyukoTheme.colorScheme.bgColorCard,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(isOwnReview, menuExpanded) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // Only presses count, and only on the user's own review or while the
                            // menu is open. For example, pressing someone else's review with the
                            // menu closed calls nothing.
                            if (
                                event.type == PointerEventType.Press &&
                                (isOwnReview || menuExpanded)
                            ) {
                                onContentPointerDown()
                            }
                        }
                    }
                },
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
            ) {
                FlowRow(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Name and badges are aligned on their vertical centers.
                    Text(
                        text = review.authorName,
                        style = MyukoTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .alignBy { it.measuredHeight / 2 },
                    )
                    // The badge needs both the feature flag and a non-null level, so a member with
                    // the flag off shows no badge.
                    if (isMembershipEnabled && memberBadgeLevel != null) {
                        MemberBadge(
                            level = memberBadgeLevel,
                            modifier = Modifier.alignBy { it.measuredHeight / 2 },
                        )
                    }
                    // Title badges align on `TextBubbleTextCenterLine` rather than half their
                    // height, so their text lines up with the name's center.
                    UserTitleBadges(
                        titles = titles,
                        modifier = Modifier.alignBy(TextBubbleTextCenterLine),
                    )
                }
                VerticalSpacer(4.dp)
                // Wrapping the content in `SelectionContainer` lets readers select and copy the
                // review text.
                SelectionContainer {
                    Text(
                        text = review.content,
                        style = MyukoTheme.typography.bodySmall,
                    )
                }
            }
            if (isMenuTriggerVisible) {
                Box(
                    modifier = Modifier,
                ) {
                    MoreActionButton(
                        modifier = Modifier,
                        expanded = menuExpanded,
                        tooltipText = "更多操作",
                        onClick = { menuExpanded = !menuExpanded },
                    )
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                    ) {
                        // The menu offers edit and delete only on the user's own review, and
                        // report only on other reviews; the two sets never appear together.
                        if (isOwnReview) {
                            DropdownMenuItem(
                                text = { Text(text = "编辑") },
                                onClick = {
                                    menuExpanded = false
                                    onEditClick()
                                },
                            )
                            DropdownMenuItem(
                                text = { Text(text = "删除") },
                                onClick = {
                                    menuExpanded = false
                                    onDeleteClick()
                                },
                            )
                        } else {
                            DropdownMenuItem(
                                text = { Text(text = "举报") },
                                onClick = {
                                    menuExpanded = false
                                    onReportClick()
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ReviewDeleteConfirmDialog(
    state: ReviewState,
    onAction: (ReviewAction) -> Unit,
) {
    // The dialog is shown exactly while `pendingDeleteReviewId` is non-null. Cancelling sends
    // `CancelDelete` and confirming sends `ConfirmDelete`, so closing it depends on the state
    // clearing that id.
    ConfirmDialog(
        state.pendingDeleteReviewId != null,
        "确定删除这条影评吗？你的评分会一起删除。",
        { onAction(ReviewAction.CancelDelete) },
        { onAction(ReviewAction.ConfirmDelete) },
        "删除",
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReviewEditorSheet(
    state: ReviewState,
    onAction: (ReviewAction) -> Unit,
) {
    // Returning early removes the sheet and all its remembered state when hidden, so reopening the
    // editor builds a fresh text field from the current draft.
    if (!state.isEditorVisible) return

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // `isEditorVisible` is always true past the early return, so this runs once each time the
    // sheet enters composition: it focuses the field, then asks for the keyboard if a controller
    // exists.
    LaunchedEffect(state.isEditorVisible) {
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    // The initial text is used only on first composition; later draft changes arrive through the
    // effect below.
    val textFieldState = rememberTextFieldState(state.draftContent)
    // `rememberUpdatedState` lets the long-lived collector compare against the latest draft
    // without restarting.
    val currentDraft by rememberUpdatedState(state.draftContent)

    // Pushes external draft changes into the text field.
    LaunchedEffect(state.draftContent) {
        // This equality check breaks the feedback loop. When the user types "ab",
        // `UpdateDraft("ab")` comes back as a draft of "ab", which already matches the field, so
        // nothing is replaced.
        if (textFieldState.text.toString() != state.draftContent) {
            textFieldState.edit {
                // Replacing the range 0 to `length` overwrites the whole field with the new draft.
                replace(0, length, state.draftContent)
            }
        }
    }

    // Reports text field edits back as draft updates.
    LaunchedEffect(Unit) {
        // `snapshotFlow` emits whenever the field text changes, and `distinctUntilChanged` drops
        // repeats. Text equal to the current draft is skipped, so an external replace is not
        // echoed back as an `UpdateDraft`.
        snapshotFlow { textFieldState.text.toString() }
            .distinctUntilChanged()
            .collect { text ->
                if (text != currentDraft) {
                    onAction(ReviewAction.UpdateDraft(text))
                }
            }
    }

    // Swiping or tapping outside the sheet only sends `DismissEditor`; the sheet disappears once
    // the state reports that the editor is no longer visible.
    MyukoModalBottomSheet(
        onDismissRequest = { onAction(ReviewAction.DismissEditor) },
        sheetState = sheetState,
        sheetMaxWidth = Dp.Unspecified,
        shape = MyukoTheme.shapes.medium.top(),
        containerColor = MyukoTheme.colorScheme.bgColorPage,
        scrimColor = MyukoTheme.colorScheme.bgColorMask,
        dragHandle = null,
    ) {
        // The same `focusRequester` and `textFieldState` go to the content, so the focus request
        // and sync effects above act on the field rendered inside.
        ReviewEditorContent(state, focusRequester, textFieldState, onAction)
    }
}
