/*
 * Renders the danmaku report form inside a vertical panel sheet and turns every user interaction
 * into an EpisodeAction passed to onAction. The sheet keeps no state of its own and reads all
 * values from DanmakuReportUiState. Dismissal is ignored while a submission is in progress.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.yy.myuko.shared.presentation.screen.episode.DanmakuReportUiState
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction

@Composable
fun VerticalDanmakuReportSheet(
    report: DanmakuReportUiState,
    onAction: (EpisodeAction) -> Unit,
) {
    val visible = report.isVisible
    // The sheet is shown exactly while report.isVisible is true, and its callbacks only send
    // actions rather than changing visibility directly.
    VerticalPanelSheet(
        visible = visible,
        onDismissRequest = {
            if (!report.isSubmitting) {
                onAction(EpisodeAction.DismissDanmakuReport)
            }
        },
        title = { Text(text = "Report danmaku") },
    ) { hide ->
        DanmakuReportPanel(
            reason = report.reason,
            detail = report.detail,
            danmakuText = report.danmakuText,
            blockUser = report.blockUser,
            canBlock = report.canBlock,
            isSubmitting = report.isSubmitting,
            onReasonSelected = { value -> onAction(EpisodeAction.SelectDanmakuReportReason(value)) },
            onDetailChanged = { value -> onAction(EpisodeAction.ChangeDanmakuReportDetail(value)) },
            onBlockUserChanged = { checked -> onAction(EpisodeAction.ChangeDanmakuReportBlockUser(checked)) },
            onHide = {
                if (!report.isSubmitting) {
                    // Let the sheet animate out before dismissing the report
                    hide { onAction(EpisodeAction.DismissDanmakuReport) }
                }
            },
            onSubmit = { onAction(EpisodeAction.SubmitDanmakuReport) },
        )
    }
}
