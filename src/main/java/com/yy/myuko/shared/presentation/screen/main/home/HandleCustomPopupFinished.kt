/*
 * Closes out a custom popup. A broken popup is marked on the popup slot on the IO dispatcher.
 * Notices that had yielded to the popup either go back on screen, with their yield records undone
 * in the background, or the notice slot is released for later overlays.
 * shouldRestoreYieldedNotices drives both the handler's branch and withCustomPopupFinished, so the
 * two agree.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.data.popup.PopupCandidate
import kotlinx.coroutines.Job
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
    val popup = state.snapshot.customPopup
    // A normal finish leaves the popup unmarked.
    if (popup != null && finished.broken) {
        model.backgroundScope.launch(Dispatchers.IO) { handleBrokenCustomPopup(model, popup) }
    }
    if (!state.snapshot.shouldRestoreYieldedNotices(finished.broken)) {
        model.logger.i { "NoticeGate｜自定义弹窗结束 broken=${finished.broken} shown=${state.snapshot.customPopupShown} ⇒ 放行后面的浮层" }
    } else {
        val yielded = state.snapshot.noticesYieldedToCustomPopup
        model.logger.i { "NoticeGate｜自定义弹窗没弹完 broken=${finished.broken} shown=${state.snapshot.customPopupShown} ⇒ 让掉的公告 ${yielded.size} 条放回照常弹" }
        val ids = yielded.map { it.id }
        // The job is captured now so the undo joins the record write in flight at this point and
        // cannot run before it.
        val snapshot = model.noticeYieldRecordJob
        model.backgroundScope.launch(Dispatchers.IO) {
            restoreYieldedNotices(snapshot, model, ids)
        }
    }
    return state.mutate { withCustomPopupFinished(finished.broken) }
}

/** 弹窗正文损坏：此版本不再出。 */
private fun handleBrokenCustomPopup(model: HomeViewModel, popup: PopupCandidate) {
    model.logger.i { "CustomPopupOnLaunch｜弹窗损坏 ${popup.scriptId}@${popup.version},此版本不再出" }
    model.customPopupSlot.markBroken(popup)
}

/** 等让位记录写完，再撤回这批公告的让位记录。 */
private suspend fun restoreYieldedNotices(recordJob: Job?, model: HomeViewModel, noticeIds: List<String>) {
    recordJob?.join()
    model.customPopupSlot.restoreNoticeYield(noticeIds)
}

/** 有让位给弹窗的公告，且弹窗损坏或没上屏时，把公告放回。 */
internal fun HomeState.shouldRestoreYieldedNotices(broken: Boolean): Boolean =
    noticesYieldedToCustomPopup.isNotEmpty() && (broken || !customPopupShown)

/** 弹窗结束：让出公告位；需要时让掉的公告照常弹，否则放行后面的浮层。 */
internal fun HomeState.withCustomPopupFinished(broken: Boolean): HomeState {
    // Example: two yielded notices and a popup that was never shown give restored true, so those
    // two become popupNotices, the notice popup shows and the slot stays held; with none yielded
    // the slot is released.
    val restored = shouldRestoreYieldedNotices(broken)
    return copy(
        customPopupCandidate = null,
        customPopupOwnsNoticeSlot = false,
        presentedCustomPopup = null,
        noticesBehindCustomPopup = emptyList(),
        popupNotices = if (restored) noticesYieldedToCustomPopup else popupNotices,
        showNoticePopup = if (restored) true else showNoticePopup,
        noticeSlotReleased = !restored,
    )
}
