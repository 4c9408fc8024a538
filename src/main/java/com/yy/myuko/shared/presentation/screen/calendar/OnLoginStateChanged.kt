/*
 * Resets account-dependent calendar state when login status, user ID or session generation differs
 * from what the state last recorded, and otherwise leaves state untouched.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.auth.model.LoginState

/**
 * 账号访问态（登录状态、用户 ID 或会话代次）变化时清空依赖账号的 UI 状态。
 */
internal suspend fun CalendarViewModel.onLoginStateChanged(
    state: ChangeableState<CalendarState>,
    loginState: LoginState
): ChangedState<CalendarState> {
    val isLoggedIn = loginState is LoginState.LoggedIn
    val accountUserId = (loginState as? LoginState.LoggedIn)?.userId
    // Logged-out states map to generation 0, so two logged-out states always compare equal here.
    val accountSessionGeneration = (loginState as? LoginState.LoggedIn)?.sessionGeneration ?: 0L
    // Example: the same user going from generation 1 to 2 counts as a change; repeated logged-out
    // states do not.
    val hasAccountContextChanged = isLoggedIn != state.snapshot.isLoggedIn ||
        accountUserId != state.snapshot.accountUserId ||
        accountSessionGeneration != state.snapshot.accountSessionGeneration
    if (!hasAccountContextChanged) {
        return state.noChange()
    }
    // 登录时清空本会话内的懒验证 warmed 集合。
    if (isLoggedIn) {
        warmedPendingRevalidate.value = emptySet()
    }
    return state.mutate {
        copy(
            isLoggedIn = isLoggedIn,
            accountUserId = accountUserId,
            accountSessionGeneration = accountSessionGeneration,
            dayStates = if (!isLoggedIn) {
                dayStates.clearUserState()
            } else {
                // A login discards all day data so days load again for the account, while a logout
                // instead passes the days through clearUserState.
                emptyMap()
            },
            favoriteStateOverrides = emptyMap(),
            subscriptionStateOverrides = emptyMap()
        )
    }
}
