/*
 * Two-action confirmation dialog: a cancel action and a confirm action under the message, or under
 * content that replaces it. Cancel and the window's dismiss request both call onDismiss.
 * Visibility belongs to the caller, who must set it false in onDismiss and, as needed, in
 * onConfirm.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.AnimatedDialog

/**
 * Confirmation dialog: the message (or [content]) above a cancel and a confirm action. Either
 * action, or a dismiss, closes it through the caller's state.
 */
@Composable
fun ConfirmDialog(
    visible: Boolean,
    message: String = "",
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String = "确定",
    dismissOnClickOutside: Boolean = false,
    showAnimation: Boolean = true,
    content: @Composable ColumnScope.() -> Unit = { DialogMessageText(message) },
) {
    // With animation off, a hidden dialog returns here and AnimatedDialog is never composed; with
    // it on, AnimatedDialog always receives visible, including false.
    if (!showAnimation && !visible) return
    AnimatedDialog(
        visible = visible,
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnClickOutside = dismissOnClickOutside),
    ) {
        Column(
            Modifier.width(280.dp)
                .background(MyukoTheme.colorScheme.bgColorContainer, RoundedCornerShape(12.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            content()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Cancel shares onDismiss with the dismiss request, so the caller cannot tell a
                // tap on cancel from a back press.
                SingleText("取消", Modifier.clickable(onClick = onDismiss).padding(8.dp),
                    color = MyukoTheme.colorScheme.textAndIconColorSecondary)
                SingleText(confirmText, Modifier.clickable(onClick = onConfirm).padding(8.dp),
                    color = MyukoTheme.colorScheme.brandColor)
            }
        }
    }
}
