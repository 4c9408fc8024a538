/*
 * Writes the loaded VIP redeem availability into state, dropping results whose request generation
 * the refresh coordinator no longer treats as current.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * VIP 兑换额度加载完成；requestGeneration 是当前代才写入状态。
 */
internal suspend fun handleVipRedeemQuotaLoaded(
    model: HomeViewModel,
    state: ChangeableState<HomeState>,
    action: HomeAction.VipRedeemQuotaLoaded,
): ChangedState<HomeState> {
    // Responses from superseded requests cannot overwrite a newer result.
    if (!model.vipRedeemQuotaRefreshCoordinator.isCurrent(action.requestGeneration)) return state.noChange()
    return state.mutate { copy(vipRedeemAvailable = action.available) }
}
