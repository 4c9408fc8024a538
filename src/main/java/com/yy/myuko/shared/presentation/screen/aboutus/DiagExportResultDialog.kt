/*
 * Shows the result of a diagnostic log export in a dialog and handles its buttons. The last
 * non-null result is kept in remembered state, so the dialog still has content to draw while it
 * hides after the caller passes null. The copy message and the share-attempted flag reset whenever
 * the shown result changes. The confirm button shares the export file when there is one, otherwise
 * copies the extraction code when it may be shown, and otherwise closes the dialog. When the
 * system share cannot start, a coroutine saves the file to Downloads and writes the outcome into
 * the same message state that the copy action uses.
 */
package com.yy.myuko.shared.presentation.screen.aboutus

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.yy.myuko.core.system.LocalContext
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.data.diag.DiagExport
import com.yy.myuko.shared.data.diag.DiagExportFile
import com.yy.myuko.shared.data.diag.DiagExportText
import com.yy.myuko.shared.data.diag.saveDiagExportToDownloads
import com.yy.myuko.shared.data.diag.shareDiagExportFile
import com.yy.myuko.shared.presentation.widget.AppDialog
import com.yy.myuko.shared.presentation.widget.DialogMessageText
import com.yy.myuko.shared.presentation.widget.DialogTextButton
import com.yy.myuko.shared.presentation.widget.SingleText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun DiagExportResultDialog(
    result: DiagExport.ExportResult?,
    onDismiss: () -> Unit,
) {
    val localContext = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // result 为 null 时保留最后一次内容，用于退场。
    val displayed = remember { mutableStateOf(result) }
    // Only a non-null result that differs from the stored one replaces it. Passing null keeps the
    // previous result, so the body still renders while visible turns false.
    if (result != null && result != displayed.value) {
        displayed.value = result
    }
    // Nothing is drawn until a non-null result has been seen at least once.
    val current = displayed.value ?: return
    // Keyed on current, so a new result clears the old copy or fallback message and allows sharing
    // to be tried again.
    val copiedMessage = remember(current) { mutableStateOf<String?>(null) }
    val shareAttempted = remember(current) { mutableStateOf(false) }

    fun copyCode() {
        clipboardManager.setText(AnnotatedString(current.code))
        copiedMessage.value = "已复制"
    }

    val file = current.file
    // 系统分享没能发起时只兜底一次，后续提示交给协程处理。
    fun shareFile() {
        // This flag is set only when a share fails. After that, further taps do nothing, so the
        // fallback save runs at most once per result. A successful share leaves taps active.
        if (file == null || shareAttempted.value) return
        val shared = shareDiagExportFile(localContext, file)
        if (!shared) {
            shareAttempted.value = true
            scope.launch {
                shareDiagExportFileFallback(
                    localContext = localContext,
                    file = file,
                    canCopyCode = current.showCode,
                    copiedMessage = copiedMessage,
                )
            }
        }
    }

    val confirmClick: () -> Unit =
        when {
            file != null -> ::shareFile
            current.showCode -> ::copyCode
            else -> onDismiss
        }
    val dialogTitle =
        if (file != null) {
            "诊断日志已生成"
        } else {
            "日志文件没生成"
        }
    val cancelBtnText = "关闭"

    // Visibility follows the raw result, while the texts come from current. The dismiss button is
    // left out only when there is neither a file nor a code, because confirm then already closes
    // the dialog.
    AppDialog(
        visible = result != null,
        title = dialogTitle,
        confirmText =
            if (file != null) {
                "分享日志文件"
            } else if (current.showCode) {
                "复制提取码"
            } else {
                "关闭"
            },
        onConfirm = confirmClick,
        onDismiss = onDismiss,
        dismissText = if (file != null || current.showCode) cancelBtnText else null,
    ) {
        if (current.showCode) {
            SelectionContainer {
                SingleText(
                    text = current.code,
                    modifier = Modifier.testTag("diag_export_code"),
                    style =
                        MyukoTheme.typography.titleSmall.copy(
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 2.sp,
                            lineHeight = 32.sp,
                        ),
                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    textAlign = TextAlign.Center,
                )
            }
            DialogMessageText(
                text = DiagExportText.submitted(current.code),
            )
        } else {
            DialogMessageText(text = "日志没能上传，请稍后联网再试")
        }
        // With a file present, the confirm button is used for sharing, so a separate copy button
        // is added here when the code may be shown.
        if (file != null) {
            DialogMessageText(
                text = DiagExportText.fileLine(current, file.bytes),
            )
            DialogMessageText(
                text = "可以把日志文件分享给客服。文件已加密，手机上打不开属正常。",
            )
            if (current.showCode) {
                DialogTextButton(
                    text = "复制提取码",
                    onClick = ::copyCode,
                    modifier = Modifier.heightIn(min = 44.dp),
                )
            }
        }
        // Shows whichever message was written last: the copy confirmation or the outcome of the
        // fallback save.
        copiedMessage.value?.let {
            DialogMessageText(text = it)
        }
    }
}

/**
 * 系统分享没能发起时的兜底：把导出文件存到下载目录，并提示存到了哪里（没存成时按能否展示提取码提示）。
 */
private suspend fun shareDiagExportFileFallback(
    localContext: android.content.Context,
    file: DiagExportFile,
    canCopyCode: Boolean,
    copiedMessage: androidx.compose.runtime.MutableState<String?>,
) {
    // The save runs on the IO dispatcher because it writes to storage. After withContext returns,
    // the state write happens back in the launching coroutine's context.
    val savedTo = withContext(Dispatchers.IO) { saveDiagExportToDownloads(localContext, file) }
    copiedMessage.value = DiagExportText.shareFallback(savedTo, canCopyCode)
}
