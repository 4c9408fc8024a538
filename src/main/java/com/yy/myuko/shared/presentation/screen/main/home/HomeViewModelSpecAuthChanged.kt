package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.auth.model.LoginState

/**
 * auth_changed spec:登录状态变化时先让 watchAdVipBannerCache 按新身份 retainViewer,
 * 再由登录状态生成 auth session key 与当前 key 比较:
 *
 * - key 未变 → 不处理
 * - key 变化 → 刷新 VIP 兑换额度、refreshCurrentContentForEvent 刷新当前内容,最后写入新 key
 */
internal suspend fun HomeViewModel.homeViewModelSpecAuthChanged(state: ChangeableState<HomeState>, authState: LoginState): ChangedState<HomeState> {
    // retainViewer runs before the key check, so the cache follows every login-state change, even
    // when the session key stays the same.
    watchAdVipBannerCache?.retainViewer(authState)
    val authKey = homeSubscriptionSessionKey(authState)
    if (authKey == state.snapshot.subscriptionAuthSessionKey) {
        return state.noChange()
    }
    refreshVipRedeemQuota(true)
    refreshCurrentContentForEvent("auth_changed")
    // Only a real key change restarts the refresh and resets billingRefreshVersion to 0.
    return state.mutate {
        copy(
            isRefreshing = true,
            subscriptionAuthSessionKey = authKey,
            billingRefreshVersion = 0,
        )
    }
}
