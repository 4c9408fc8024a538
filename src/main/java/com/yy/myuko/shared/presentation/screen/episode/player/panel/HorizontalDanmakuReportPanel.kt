/*
 * Puts the shared danmaku report form inside a side sheet for landscape playback. Every value and
 * callback passes straight through under the form's own names, and submitting becomes
 * isSubmitting. Dismissing the sheet and the form's hide action both call onDismiss. The caller
 * owns all the report state.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.runtime.Composable
import com.yy.myuko.feature.videoplayer.ui.sheet.SideSheetLayout
import com.yy.myuko.shared.presentation.screen.episode.comment.ReportReason
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.DanmakuReportPanel

/** 横屏弹幕举报面板：侧边面板里放弹幕举报表单。 */
@Composable
fun HorizontalDanmakuReportPanel(
    reason: ReportReason?,
    detail: String,
    danmakuText: String,
    blockUser: Boolean,
    canBlock: Boolean,
    submitting: Boolean,
    onReasonChange: (ReportReason) -> Unit,
    onDetailChange: (String) -> Unit,
    onBlockUserChange: (Boolean) -> Unit,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
) {
    SideSheetLayout(onDismissRequest = onDismiss) {
        // The form lays itself out inside the sheet; this wrapper adds no padding and no state of
        // its own.
        DanmakuReportPanel(
            reason = reason,
            detail = detail,
            danmakuText = danmakuText,
            blockUser = blockUser,
            canBlock = canBlock,
            isSubmitting = submitting,
            onReasonSelected = onReasonChange,
            onDetailChanged = onDetailChange,
            onBlockUserChanged = onBlockUserChange,
            onHide = onDismiss,
            onSubmit = onSubmit,
        )
    }
}
