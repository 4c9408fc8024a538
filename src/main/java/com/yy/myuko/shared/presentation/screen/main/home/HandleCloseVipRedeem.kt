package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * 关闭 VIP 兑换浮层。
 */
internal suspend fun handleCloseVipRedeem(
    state: ChangeableState<HomeState>,
    action: HomeAction.CloseVipRedeem,
): ChangedState<HomeState> =
    state.mutate { copy(vipClosed = true) }
