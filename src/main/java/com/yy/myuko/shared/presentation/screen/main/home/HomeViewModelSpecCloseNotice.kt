package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 公告弹窗关闭:此处立刻本地关弹窗。
 */
internal suspend fun homeViewModelSpecCloseNotice(state: ChangeableState<HomeState>, action: HomeAction.CloseNotice): ChangedState<HomeState> =
    state.mutate { copy(noticeDialogShown = false, showNoticeDialog = false, showNoticePopup = false, noticeSlotReleased = true) }
