/*
 * Opens the notice gate once the first home screen has a result, by setting isFirstScreenSettled.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * Home 首屏已有结果 → 公告可以放行（[HomeState.isFirstScreenSettled]=true）。
 * 若此时 [HomeState.showNoticeDialog] 已为 true,记一条放行日志。
 */
internal suspend fun HomeViewModel.homeViewModelSpecNoticeGate(state: ChangeableState<HomeState>): ChangedState<HomeState> {
    // The log line is written only when a notice dialog is already waiting at the gate.
    if (state.snapshot.showNoticeDialog) logger.i { "NoticeGate｜首屏已有结果,放行公告 reason=first_screen_settled" }
    return state.override { copy(isFirstScreenSettled = true) }
}
