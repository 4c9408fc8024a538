package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/** A small line under a field: a hint, or in the error colour when [isError]. Nothing when [text] is blank. */
@Composable
fun InlineHelperText(text: String?, modifier: Modifier = Modifier, isError: Boolean = false) {
    if (text.isNullOrBlank()) return
    SingleText(
        text, modifier,
        color = if (isError) MyukoTheme.colorScheme.errorColor else MyukoTheme.colorScheme.textAndIconColorSecondary,
        style = MyukoTheme.typography.bodySmall, maxLines = 2, softWrap = true,
    )
}

/**
 * The e-mail code field with its "send code" button at the right. Callers name the field state
 * [state], [captcha] or [captchaState]; the button text [buttonText], [captchaButtonText] or
 * [sendCodeText]; whether it may be sent [buttonEnabled], [canSendCaptcha] or [enabled]; the send
 * action [onSendClick], [onSendCaptchaClick] or [onSendCode].
 */
@Composable
fun CaptchaTextField(
    modifier: Modifier = Modifier,
    state: TextFieldState? = null,
    captcha: TextFieldState? = null,
    captchaState: TextFieldState? = null,
    buttonText: String? = null,
    captchaButtonText: String? = null,
    sendCodeText: String? = null,
    buttonEnabled: Boolean? = null,
    canSendCaptcha: Boolean? = null,
    enabled: Boolean? = null,
    onSendClick: (() -> Unit)? = null,
    onSendCaptchaClick: (() -> Unit)? = null,
    onSendCode: (() -> Unit)? = null,
    placeholder: String = "请输入验证码",
) {
    val fieldState = state ?: captcha ?: captchaState ?: rememberTextFieldState()
    val canSend = buttonEnabled ?: canSendCaptcha ?: enabled ?: true
    val onSend = onSendClick ?: onSendCaptchaClick ?: onSendCode ?: {}
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        InputTextField(state = fieldState, modifier = Modifier.weight(1f), placeholder = placeholder)
        SingleText(
            buttonText ?: captchaButtonText ?: sendCodeText ?: "获取验证码",
            Modifier.padding(start = MyukoTheme.paddings.medium).clickable(enabled = canSend, onClick = onSend),
            color = if (canSend) MyukoTheme.colorScheme.brandColor else MyukoTheme.colorScheme.textAndIconColorDisabled,
        )
    }
}

/** A square check box; [content] draws the mark (a plain check mark by default). */
@Composable
fun ICheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = CircleShape,
    checkedColor: Color = MyukoTheme.colorScheme.brandColor,
    uncheckedColor: Color = MyukoTheme.colorScheme.componentBorder,
    content: (@Composable (Boolean) -> Unit)? = null,
) {
    Box(
        modifier
            .size(16.dp)
            .then(if (checked) Modifier.background(checkedColor, shape) else Modifier.border(1.dp, uncheckedColor, shape))
            .clickable { onCheckedChange(!checked) },
        contentAlignment = Alignment.Center,
    ) {
        if (content != null) content(checked)
        else if (checked) SingleText("✓", color = MyukoTheme.colorScheme.textAndIconColorAnti, style = MyukoTheme.typography.bodySmall)
    }
}

/**
 * The bar under a list in edit mode: select all at the left, the delete action at the right. The
 * delete action's copy is [actionText], or [deleteAllText]/[selectAllLabel] when all are selected,
 * else [deleteText]/[deleteLabel] with the selected count.
 */
@Composable
fun EditableListBottomBar(
    isAllSelected: Boolean,
    hasSelection: Boolean,
    onToggleSelectAll: () -> Unit,
    modifier: Modifier = Modifier,
    selectedCount: Int = 0,
    selectionCount: Int = selectedCount,
    onDelete: (() -> Unit)? = null,
    onDeleteClick: (() -> Unit)? = null,
    onClear: (() -> Unit)? = null,
    deleteLabel: String? = null,
    deleteText: String? = deleteLabel,
    selectAllLabel: String? = null,
    deleteAllText: String? = selectAllLabel,
    actionText: String? = null,
    isDangerAction: Boolean = true,
    isDeleting: Boolean = false,
) {
    val onAction = onDelete ?: onDeleteClick ?: onClear ?: {}
    val count = maxOf(selectedCount, selectionCount)
    val label = actionText
        ?: (if (isAllSelected) deleteAllText else null)
        ?: ((deleteText ?: "删除") + if (count > 0) "($count)" else "")
    val actionEnabled = (hasSelection || actionText != null) && !isDeleting
    Row(
        modifier.fillMaxWidth().background(MyukoTheme.colorScheme.bgColorContainer)
            .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.medium),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SingleText(
            if (isAllSelected) "取消全选" else "全选",
            Modifier.clickable(enabled = !isDeleting, onClick = onToggleSelectAll),
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
        )
        SingleText(
            label,
            Modifier.clickable(enabled = actionEnabled, onClick = onAction),
            color = when {
                !actionEnabled -> MyukoTheme.colorScheme.textAndIconColorDisabled
                isDangerAction -> MyukoTheme.colorScheme.errorColor
                else -> MyukoTheme.colorScheme.brandColor
            },
        )
    }
}

/** A row of dots for a pager, the current one in [selectedColor]. */
@Composable
fun DotIndicator(
    modifier: Modifier = Modifier,
    pageCount: Int = 0,
    count: Int = pageCount,
    currentPage: Int = 0,
    currentIndex: Int = currentPage,
    selectedColor: Color = MyukoTheme.colorScheme.brandColor,
    unselectedColor: Color = MyukoTheme.colorScheme.textAndIconColorDisabled,
    color: Color = unselectedColor,
    dotSize: Dp = 6.dp,
    width: Dp = dotSize,
    height: Dp = dotSize,
    spacing: Dp = 6.dp,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(spacing)) {
        repeat(count) { index ->
            Box(
                Modifier.size(width, height)
                    .background(if (index == currentIndex) selectedColor else color, CircleShape)
            )
        }
    }
}
