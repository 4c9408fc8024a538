/*
 * Builds a Compose report form for a reported item: a header with a close arrow, a title and a
 * submit label, then a one-line preview of the item, a two-column grid of reasons, an optional
 * block-user row and a required description field. The form keeps no report state of its own.
 * Reason, description and block flag come in as parameters, and every change goes back out through
 * callbacks, so the caller must feed the new values back in. DanmakuReportPanel reuses
 * CommentReportPanel by renaming its parameters and ignoring submit while a submission is running.
 * On entry, focus moves to the description field and the keyboard opens.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.arrowDown
import com.yy.myuko.shared.presentation.screen.episode.comment.ReportReason
import com.yy.myuko.shared.presentation.screen.episode.component.ReportBlockUserRow

/**
 * Renders the whole form from the hoisted values. Submit is enabled only through canSubmit, and
 * dismissing goes straight to onDismiss without touching the keyboard.
 */
@Composable
fun CommentReportPanel(
    reason: ReportReason?,
    reportDescription: String,
    targetCommentPreview: String,
    blockUser: Boolean,
    showBlockUser: Boolean,
    onReasonSelected: (ReportReason) -> Unit,
    onDescriptionChanged: (String) -> Unit,
    onBlockUserChanged: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
    targetLabel: String = "举报评论"
) {
    val colors = MyukoTheme.colorScheme
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    val descriptionFocusRequester = remember { FocusRequester() }
    val isOther = reason == ReportReason.Other
    // A reason is always required, and a non-blank description is needed only for Other. For
    // example, Spam with an empty description can be submitted, while Other with "   " cannot
    // because the trimmed text is empty.
    val canSubmit = reason != null && (!isOther || reportDescription.trim().isNotEmpty())
    // Single-line preview of the reported comment, cut to 18 characters
    val previewText = remember(targetCommentPreview) {
        targetCommentPreview.replace('\n', ' ').trim().let {
            // The text is cut with no ellipsis. A 30-character comment shows only its first 18
            // characters, while a 10-character one is shown whole.
            if (it.length > 18) it.take(18) else it
        }
    }

    // Keyed on Unit, so this runs once when the panel enters composition and not on each
    // recomposition. It runs after the text field has attached descriptionFocusRequester, which
    // requestFocus needs. The keyboard controller can be null, so show() is skipped in that case.
    LaunchedEffect(Unit) {
        descriptionFocusRequester.requestFocus()
        softwareKeyboardController?.show()
    }

    // imePadding keeps the form, including the description field, above the software keyboard.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .imePadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = MyukoTheme.paddings.large)
                .padding(horizontal = MyukoTheme.paddings.huge),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The three header boxes each take weight 1f and so split the width equally. This
            // keeps the title centred whatever the widths of the close button and the submit
            // label.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart
            ) {
                IconButton(onClick = onDismiss, modifier = Modifier.size(30.dp)) {
                    Icon(
                        imageVector = AppIcons.arrowDown,
                        contentDescription = "关闭举报面板",
                        modifier = Modifier.size(16.dp),
                        tint = colors.textAndIconColorPrimary
                    )
                }
            }
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "选择举报理由",
                    style = MyukoTheme.typography.titleMedium,
                    color = colors.textAndIconColorPrimary,
                    fontWeight = FontWeight.Medium
                )
            }
            // When submission is not allowed, the label gets a plain Modifier with no click
            // handler, so tapping it does nothing. Only its colour shows the disabled state.
            val submitModifier = if (canSubmit) {
                // The keyboard is hidden before onSubmit runs, so it is already closing whatever
                // the caller does next.
                Modifier.clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = true,
                    onClick = {
                        softwareKeyboardController?.hide()
                        onSubmit()
                    }
                )
            } else {
                Modifier
            }
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterEnd
            ) {
                Text(
                    text = "提交",
                    modifier = submitModifier,
                    style = MyukoTheme.typography.titleSmall,
                    color = if (canSubmit) {
                        colors.brandColor
                    } else {
                        colors.textAndIconColorDisabled
                    }
                )
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = MyukoTheme.paddings.huge)
                .padding(top = MyukoTheme.paddings.massive)
        ) {
            Text(
                text = "$targetLabel：$previewText",
                style = MyukoTheme.typography.bodySmall,
                color = colors.textAndIconColorAverage
            )
            Spacer(modifier = Modifier.height(MyukoTheme.paddings.huge))
            ReportReasonGrid(reason = reason, onReasonSelected = onReasonSelected)
            // The block-user row and the spacer above it are left out entirely when hidden, so no
            // extra gap remains.
            if (showBlockUser) {
                Spacer(modifier = Modifier.height(MyukoTheme.paddings.huge))
                ReportBlockUserRow(blockUser, onBlockUserChanged)
            }
            Spacer(modifier = Modifier.height(MyukoTheme.paddings.huge))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "具体描述",
                    color = colors.textAndIconColorPrimary,
                    fontWeight = FontWeight.Normal,
                    style = MyukoTheme.typography.bodyMedium
                )
                // The asterisk is always shown, but canSubmit enforces the description only when
                // the reason is Other.
                Text(text = "*", color = colors.errorColor, style = MyukoTheme.typography.bodyMedium)
            }
            Spacer(modifier = Modifier.height(MyukoTheme.paddings.large))
            ReportDescriptionInput(
                reportDescription = reportDescription,
                focusRequester = descriptionFocusRequester,
                onDescriptionChange = onDescriptionChanged
            )
        }
    }
}

/** 弹幕举报表单：与评论举报同一表单，提交中不再响应提交。 */
@Composable
fun DanmakuReportPanel(
    reason: ReportReason?,
    detail: String,
    danmakuText: String,
    blockUser: Boolean,
    canBlock: Boolean,
    isSubmitting: Boolean,
    onReasonSelected: (ReportReason) -> Unit,
    onDetailChanged: (String) -> Unit,
    onBlockUserChanged: (Boolean) -> Unit,
    onHide: () -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The wrapped onSubmit is rebuilt on each recomposition, so it reads the latest isSubmitting.
    // The header label still looks enabled while submitting; only the call is dropped.
    CommentReportPanel(
        reason = reason,
        reportDescription = detail,
        targetCommentPreview = danmakuText,
        blockUser = blockUser,
        showBlockUser = canBlock,
        onReasonSelected = onReasonSelected,
        onDescriptionChanged = onDetailChanged,
        onBlockUserChanged = onBlockUserChanged,
        onDismiss = onHide,
        onSubmit = { if (!isSubmitting) onSubmit() },
        modifier = modifier,
        targetLabel = "举报弹幕"
    )
}

/**
 * Fixed 108 dp input box. The placeholder and the BasicTextField share the same Box, so the hint
 * is drawn beneath the field and disappears as soon as any text, even a space, is entered.
 */
@Composable
private fun ReportDescriptionInput(
    reportDescription: String,
    focusRequester: FocusRequester,
    onDescriptionChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MyukoTheme.colorScheme
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(108.dp)
            .clip(MyukoTheme.shapes.medium)
            .background(colors.bgColorSecondaryContainer)
            .padding(horizontal = MyukoTheme.paddings.mediumLarge, vertical = MyukoTheme.paddings.medium)
    ) {
        if (reportDescription.isEmpty()) {
            Text(
                text = "请描述具体原因，我们会尽快处理",
                style = MyukoTheme.typography.bodyMedium,
                color = colors.textAndIconColorDisabled
            )
        }
        BasicTextField(
            value = reportDescription,
            // Input longer than 200 characters is ignored
            onValueChange = { text ->
                if (text.length <= 200) {
                    onDescriptionChange(text)
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester),
            textStyle = MyukoTheme.typography.bodyMedium.copy(
                color = colors.textAndIconColorPrimary
            ),
            cursorBrush = SolidColor(colors.brandColor),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default)
        )
    }
}

@Composable
private fun ReportReasonGrid(
    reason: ReportReason?,
    onReasonSelected: (ReportReason) -> Unit,
    modifier: Modifier = Modifier
) {
    // The six reasons are fixed in three left/right pairs, with Other always last on the right.
    // remember has no keys, so the list is built once per composition.
    val rows = remember {
        listOf(
            ReportReason.Spam to ReportReason.Porn,
            ReportReason.Abuse to ReportReason.Spoiler,
            ReportReason.Mislead to ReportReason.Other
        )
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large)
    ) {
        // Each Pair is split into its two reasons, giving one Row per pair, with both items
        // weighted equally so the columns line up.
        rows.forEach { (left, right) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.huge),
                verticalAlignment = Alignment.Top
            ) {
                // selected compares with the current reason, so a null reason leaves every item
                // unselected. Tapping an already selected item calls onReasonSelected again with
                // the same value.
                ReportReasonItem(
                    reason = left,
                    selected = reason == left,
                    onClick = { onReasonSelected(left) },
                    modifier = Modifier.weight(1f)
                )
                ReportReasonItem(
                    reason = right,
                    selected = reason == right,
                    onClick = { onReasonSelected(right) },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * One radio-style choice. The whole row, circle and label together, is the click target, and it
 * shows only the focus-ring indication with no ripple.
 */
@Composable
private fun ReportReasonItem(
    reason: ReportReason,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = MyukoTheme.colorScheme
    Row(
        modifier = modifier.clickable(
            interactionSource = null,
            indication = LocalFocusRingOnlyIndication.current,
            enabled = true,
            onClick = onClick
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The circle is clipped before its background is drawn, so the fill stays round. The
        // border is drawn with its own CircleShape and turns the brand colour when selected.
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .background(if (selected) colors.brandColor else Color.Transparent)
                .border(
                    width = 1.dp,
                    color = if (selected) colors.brandColor else colors.componentBorder,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The check mark is added only for the selected item, and the empty circle stays the
            // same size so the labels do not shift.
            if (selected) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(11.dp),
                    tint = Color.White
                )
            }
        }
        Spacer(modifier = Modifier.width(MyukoTheme.paddings.medium))
        Text(
            text = reason.text,
            style = MyukoTheme.typography.bodyMedium,
            color = colors.textAndIconColorPrimary
        )
    }
}
