package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 自定义弹窗结束：弹窗失败时在后台处理该弹窗；需要时把让给弹窗的公告放回照常弹。
 */
internal suspend fun handleCustomPopupFinished(
    model: HomeViewModel,
    state: ChangeableState<HomeState>,
    finished: HomeAction.CustomPopupFinished,
): ChangedState<HomeState> {
    // The popup is read before the mutate below, so the background job handles the popup that just
    // finished.
    val popup = state.snapshot.customPopup
    if (popup != null && finished.broken) {
        model.backgroundScope.launch(Dispatchers.IO) { handleBrokenCustomPopup(model, popup) }
    }
    if (!state.snapshot.shouldRestoreYieldedNotices(finished.broken)) {
        model.logger.i { "NoticeGate｜自定义弹窗结束 broken=${finished.broken} shown=${state.snapshot.customPopupShown} ⇒ 放行后面的浮层" }
    } else {
        val yielded = state.snapshot.noticesYieldedToCustomPopup
        model.logger.i { "NoticeGate｜自定义弹窗没弹完 broken=${finished.broken} shown=${state.snapshot.customPopupShown} ⇒ 让掉的公告 ${yielded.size} 条放回照常弹" }
        val ids = yielded.map { it.id }
        // The ids and the job reference are captured now; the coroutine uses these values, not
        // whatever the fields hold when it runs.
        val snapshot = model.noticeYieldRecordJob
        model.backgroundScope.launch(Dispatchers.IO) {
            restoreYieldedNotices(snapshot, model, ids)
        }
    }
    // State is updated on every path, whether or not notices were restored.
    return state.mutate { withCustomPopupFinished(finished.broken) }
}
