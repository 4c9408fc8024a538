/*
 * Shows an app-update prompt inside an animated dialog and reports the user's choice back through
 * callbacks, keeping no state of its own. UpdateDialog picks the dismiss behaviour from isUpdating
 * and hands everything to UpdateDialogContent. UpdateDialogContent builds the body from the
 * version strings, an optional file size, a divider and the description, plus two equal-width
 * buttons. While isUpdating is true, both buttons are disabled and recoloured, and the confirm
 * button shows a ring spinner with "更新中". The caller has to flip isUpdating and visible itself.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.AnimatedDialog
import com.yy.myuko.core.ui.foundation.widgets.RingProgressIndicator

@Composable
fun UpdateDialog(
    visible: Boolean,
    newVersion: String,
    currentVersion: String,
    updateDescription: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    fileSize: String? = null,
    isUpdating: Boolean = false,
    onDismissRequest: (() -> Unit)? = null
) {
    AnimatedDialog(
        visible = visible,
        onDismissRequest = if (isUpdating) {
            // While updating, dismissal goes to the optional onDismissRequest; if that is null, an
            // empty lambda makes dismissal do nothing, so the dialog stays up until the caller
            // hides it.
            onDismissRequest ?: {}
        } else {
            // When idle, dismissing behaves exactly like pressing "暂不升级".
            onCancel
        }
    ) {
        UpdateDialogContent(
            newVersion = newVersion,
            currentVersion = currentVersion,
            updateDescription = updateDescription,
            fileSize = fileSize,
            isUpdating = isUpdating,
            onDismissRequest = onDismissRequest,
            modifier = modifier,
            onCancel = onCancel,
            onConfirm = onConfirm
        )
    }
}

@Composable
private fun UpdateDialogContent(
    newVersion: String,
    currentVersion: String,
    updateDescription: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    fileSize: String? = null,
    isUpdating: Boolean = false,
    onDismissRequest: (() -> Unit)? = null
) {
    // Arguments are passed by position: an empty title slot, the button row, the width-capped
    // modifier, then the trailing body lambda, so their order must match DialogContent's
    // parameters.
    DialogContent(
        // title
        {},
        // bottom buttons
        {
            Row(modifier = Modifier.fillMaxWidth()) {
                // Both buttons take weight(1f), so they split the row's width equally after the
                // fixed spacer between them.
                UniversalButton(
                    text = "暂不升级",
                    modifier = Modifier.weight(1f),
                    enabled = !isUpdating,
                    contentPadding = PaddingValues(vertical = MyukoTheme.paddings.large),
                    colors = universalButtonColors.copy(
                        containerColor = if (isUpdating) {
                            MyukoTheme.colorScheme.brandColorDisabled
                        } else {
                            MyukoTheme.colorScheme.bgColorContainer
                        },
                        contentColor = if (isUpdating) {
                            // Alpha 0.38 dims the cancel label while it cannot be pressed.
                            MyukoTheme.colorScheme.textAndIconColorAverage.copy(alpha = 0.38f)
                        } else {
                            MyukoTheme.colorScheme.textAndIconColorAverage
                        }
                    ),
                    onClick = onCancel
                )
                Spacer(modifier = Modifier.width(MyukoTheme.paddings.large))
                // This button takes a content lambda instead of text, so its label can switch
                // between plain text and spinner plus text.
                UniversalButton(
                    modifier = Modifier.weight(1f),
                    enabled = !isUpdating,
                    contentPadding = PaddingValues(vertical = MyukoTheme.paddings.large),
                    colors = universalButtonColors.copy(
                        containerColor = if (isUpdating) {
                            MyukoTheme.colorScheme.brandColorDisabled
                        } else {
                            MyukoTheme.colorScheme.brandColor
                        }
                    ),
                    onClick = onConfirm
                ) {
                    if (isUpdating) {
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RingProgressIndicator(
                                modifier = Modifier.size(MyukoTheme.paddings.huge),
                                color = MyukoTheme.colorScheme.textAndIconColorAnti,
                                strokeWidth = MyukoTheme.paddings.extraSmall / 2
                            )
                            Spacer(modifier = Modifier.width(MyukoTheme.paddings.medium))
                            Text(
                                text = "更新中",
                                color = MyukoTheme.colorScheme.textAndIconColorAnti,
                                style = MyukoTheme.typography.titleSmall
                            )
                        }
                    } else {
                        Text(
                            text = "立即升级",
                            color = MyukoTheme.colorScheme.textAndIconColorAnti,
                            style = MyukoTheme.typography.titleSmall
                        )
                    }
                }
            }
        },
        modifier.widthIn(max = 350.dp)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(text = "V${newVersion}已发布，推荐更新")
            Text(
                text = buildAnnotatedString {
                    // appendLine ends the version line with a newline, so the warning in
                    // warningColor starts on its own line within the same Text.
                    appendLine("当前版本：V$currentVersion")
                    withStyle(SpanStyle(color = MyukoTheme.colorScheme.warningColor)) {
                        append("您的当前版本过低，可能存在安全风险，请尽快更新")
                    }
                }
            )
            // The file-size line is left out only when fileSize is null; an empty string still
            // shows the label.
            if (fileSize != null) Text(text = "文件大小：$fileSize")
            // The huge vertical padding separates the version summary above from the release notes
            // below.
            HorizontalDivider(
                modifier = Modifier.padding(vertical = MyukoTheme.paddings.huge),
                thickness = 0.5.dp
            )
            Text(text = updateDescription)
            // Adds trailing space below the description.
            Spacer(modifier = Modifier.height(MyukoTheme.paddings.massive))
        }
    }
}
