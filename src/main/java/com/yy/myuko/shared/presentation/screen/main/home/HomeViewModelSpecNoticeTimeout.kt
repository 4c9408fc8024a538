/*
 * Fallback timer for the notice gate: after noticeFirstScreenWaitMillis it sets
 * isFirstScreenSettledFromLoading, a flag separate from the one NoticeGate sets.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import kotlinx.coroutines.delay

/**
 * 首屏兜底定时器:等待 [noticeFirstScreenWaitMillis] 后,
 * 置 [HomeState.isFirstScreenSettledFromLoading]=true 放行公告。
 */
internal suspend fun HomeViewModel.homeViewModelSpecNoticeTimeout(state: ChangeableState<HomeState>): ChangedState<HomeState> {
    delay(noticeFirstScreenWaitMillis)
    // 兜底点：不论当前公告是否真的就位都把闸门放开。
    return state.override {
        // showNoticeDialog is read from the state as it stands when the delay ends.
        logger.i { "NoticeGate｜等首屏 ${noticeFirstScreenWaitMillis}ms 到点,照常弹公告 reason=timeout noticeReady=$showNoticeDialog" }
        copy(isFirstScreenSettledFromLoading = true)
    }
}
