/*
 * Opens the exchange sheet or asks the user to log in, deciding only on the snapshot's login flag.
 * The logged-out path has a side effect but returns no state change.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.login.LoginEvent

/** [MemberCenterAction.ShowExchangeSheet]：已登录时将 [MemberCenterState.isExchangeSheetVisible] 置 true，
 *  并把 [MemberCenterState.exchangePreferredLevelId] 设为事件携带的意向等级 id；
 *  未登录时通过 [com.yy.myuko.shared.domain.login.LoginOverlay.show] 拉起登录，状态不变。 */
internal suspend fun MemberCenterViewModel.reduceShowExchangeSheet(
    state: ChangeableState<MemberCenterState>,
    action: MemberCenterAction.ShowExchangeSheet,
): ChangedState<MemberCenterState> {
    // The level id is copied as given, null included, and replaces any earlier preference.
    if (state.snapshot.isLoggedIn) return state.mutate { // 已登录 → 开兑换弹窗，记下意向等级供预选
        copy(isExchangeSheetVisible = true, exchangePreferredLevelId = action.preferredLevelId)
    }
    loginOverlay.show(LoginEvent.Generic("登录后即可兑换会员")) // 未登录 → 拉起登录弹窗，state 不变
    return state.noChange()
}
