/*
 * Maps login state events onto the favorite list state and keeps the last LoggedIn value in
 * FavoriteListViewModel.lastLoggedIn, so a later LoggedIn can be compared with it. Logout sets
 * that record to null, and Unknown leaves everything unchanged.
 */
package com.yy.myuko.shared.presentation.screen.favoritelist

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.auth.model.LoginState

/**
 * 跨会话数据隔离：
 * - LoggedOut → 清空状态 + isLoggedOut=true
 * - LoggedIn 且 lastLoggedIn != null、与上次登录者不同 → 切换账号：重置状态并标记 isAccountChanged
 * - LoggedIn 首次（lastLoggedIn == null） → 仅记录
 */
internal class LoginStateReducer(
    private val viewModel: FavoriteListViewModel,
) {
    operator fun invoke(
        state: ChangeableState<FavoriteListState>,
        loginState: LoginState,
    ): ChangedState<FavoriteListState> = when (loginState) {
        is LoginState.LoggedOut -> {
            // 登出清空状态
            viewModel.lastLoggedIn = null
            // Checking the snapshot avoids an empty mutation, and the mutate block checks
            // isLoggedOut again on the state it receives.
            if (state.snapshot.isLoggedOut) {
                state.noChange()
            } else {
                state.mutate {
                    if (isLoggedOut) this else FavoriteListState(isLoading = false, isLoggedOut = true)
                }
            }
        }
        is LoginState.LoggedIn -> {
            val prev = viewModel.lastLoggedIn
            // The new value is stored before the branches run, and prev keeps the old one for the
            // account-switch comparison.
            viewModel.lastLoggedIn = loginState
            // Branch order matters: a logged-out state is reset to plain defaults and is not
            // flagged as an account change, even when prev differs.
            when {
                // 先前登出态，本次新登录：重置为初始状态
                state.snapshot.isLoggedOut -> state.mutate {
                    if (isLoggedOut) FavoriteListState() else this
                }
                // 切换账号（lastLoggedIn 非 null 且与上次不同）：重置状态
                prev != null && prev != loginState -> state.mutate {
                    FavoriteListState(isLoading = false, isAccountChanged = true)
                }
                // 首次登录（lastLoggedIn == null）：仅记录
                else -> state.noChange()
            }
        }
        LoginState.Unknown -> state.noChange()
    }
}
