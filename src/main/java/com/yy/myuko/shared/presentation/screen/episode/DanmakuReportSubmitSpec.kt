/*
 * The open danmaku report panel's edits and its submission: the reason, the detail and the block
 * switch go into the panel's state; a submit puts the panel in its submitting phase, bound to the
 * current account session, and while it submits the report is sent through the danmaku repository
 * and its result comes back as InternalDanmakuReportFinished.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.InStateBuilder
import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import com.yy.myuko.shared.domain.danmaku.error.toDanmakuReportError

internal fun InStateBuilder<EpisodeState.Active, EpisodeState, EpisodeAction>.installDanmakuReportSubmit(model: EpisodeViewModel) {
    on<EpisodeAction.SelectDanmakuReportReason> { state, action ->
        state.mutate { copy(danmakuReport = danmakuReport.copy(reason = action.reason)) }
    }
    on<EpisodeAction.ChangeDanmakuReportDetail> { state, action ->
        state.mutate { copy(danmakuReport = danmakuReport.copy(detail = action.detail)) }
    }
    on<EpisodeAction.ChangeDanmakuReportBlockUser> { state, action ->
        state.mutate { copy(danmakuReport = danmakuReport.copy(blockUser = action.blockUser)) }
    }
    on<EpisodeAction.SubmitDanmakuReport> { state, _ ->
        // A report is sent with its reason; without one 提交 is not offered.
        if (state.snapshot.danmakuReport.reason == null) return@on state.noChange()
        val session = model.accountSessionTracker.snapshot()
        state.mutate { copy(danmakuReport = danmakuReport.copy(isSubmitting = true, submissionAccountSession = session)) }
    }
    condition({ it.danmakuReport.isSubmitting }) {
        onEnterEffect { active -> model.sendDanmakuReport(active.danmakuReport) }
    }
}

/** Sends [report] and dispatches its result, or its error, for the panel that submits it. */
private suspend fun EpisodeViewModel.sendDanmakuReport(report: DanmakuReportUiState) {
    val danmakuId = report.danmakuId ?: return
    val reason = report.reason ?: return
    val session = report.submissionAccountSession ?: return
    getKoin().get<DanmakuRepository>().reportDanmaku(danmakuId, reason.reasonType, report.detail, report.blockUser).fold(
        { error -> dispatchAction(EpisodeAction.InternalDanmakuReportFinished(danmakuId, session, null, error.toDanmakuReportError())) },
        { result -> dispatchAction(EpisodeAction.InternalDanmakuReportFinished(danmakuId, session, result, null)) },
    )
}
