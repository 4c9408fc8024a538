/*
 * Reduces the end of a danmaku report submission into the report panel state. Results the panel no
 * longer accepts cause no change, and results from a session that is no longer current only
 * dismiss the panel. Otherwise resolveDanmakuReportFinish classifies the error, result and
 * blockUser flag. That outcome decides removal, the tip shown and whether the panel closes or just
 * leaves submission.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.report.ContentReportResult

/** 弹幕举报提交结束：成功 → 移除该弹幕 + resolved 事件 + 关闭面板；其余按结果提示并决定是否关闭面板。 */
internal fun EpisodeViewModel.internalDanmakuReportFinishedSpec(
    state: ChangeableState<EpisodeState.Active>,
    finished: EpisodeAction.InternalDanmakuReportFinished,
): ChangedState<out EpisodeState> {
    val danmakuReport = state.snapshot.danmakuReport
    // Drops results whose danmaku id or account session does not match the panel's pending
    // submission.
    if (!danmakuReport.acceptsSubmissionResult(finished.danmakuId, finished.accountSession)) {
        return state.noChange()
    }
    // The login changed while submitting: the panel closes with no tip, removal or effect.
    if (!accountSessionTracker.isCurrent(finished.accountSession, observeLoginStateUseCase.current())) {
        return state.mutate { copy(danmakuReport = this.danmakuReport.dismiss()) }
    }
    val result: ContentReportResult? = finished.result
    val finish = resolveDanmakuReportFinish(finished.error, result, danmakuReport.blockUser)
    // Success also needs a non-null result, because removal and the resolved effect both use it.
    if (result != null && finish.kind == DanmakuReportFinishKind.Succeeded) {
        val accountId = finished.accountSession.accountId
        removeReportedDanmaku(accountId, result, finished.danmakuId)
        poseEffect(EpisodeEffect.DanmakuReportResolved(accountId, result))
        poseClearPinnedDanmaku(state.snapshot as EpisodeState)
        showDanmakuReportFinishTip(finish, state.snapshot.screenMode, playerTips, pageToaster)
        return state.mutate { copy(danmakuReport = this.danmakuReport.dismiss()) }
    }
    showDanmakuReportFinishTip(finish, state.snapshot.screenMode, playerTips, pageToaster)
    if (finish.dismissPanel) {
        poseClearPinnedDanmaku(state.snapshot as EpisodeState)
        return state.mutate { copy(danmakuReport = this.danmakuReport.dismiss()) }
    }
    // The panel stays open and only leaves its submitting state.
    return state.mutate { copy(danmakuReport = this.danmakuReport.finishSubmission()) }
}
