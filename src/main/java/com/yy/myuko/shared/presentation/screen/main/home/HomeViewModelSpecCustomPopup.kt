package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 自定义弹窗“已上屏”ACK:后台处理当前 [HomeState.customPopup],并在有让位公告时置 [HomeState.customPopupShown]=true。 */
internal suspend fun HomeViewModel.homeViewModelSpecCustomPopup(state: ChangeableState<HomeState>, start: HomeAction.CustomPopupShown): ChangedState<HomeState> {
    val popup = state.snapshot.customPopup
    // The slot is told on backgroundScope, so this returns without waiting for it. With no popup,
    // nothing is launched, but the flag below can still be set.
    if (popup != null) backgroundScope.launch(Dispatchers.IO) {
        logger.i { "CustomPopupOnLaunch｜弹窗已上屏 ${popup.scriptId}@${popup.version} trigger=${popup.trigger}" }
        customPopupSlot.markShown(popup)
    }
    // 仅有让位给自定义弹窗的公告且尚未标记时更新;否则 noChange()。
    return if (state.snapshot.noticesYieldedToCustomPopup.isEmpty() || state.snapshot.customPopupShown) state.noChange()
    else state.mutate {
        // This is set once, and only while some notice is waiting on the custom popup.
        copy(
            customPopupShown = true,
        )
    }
}
