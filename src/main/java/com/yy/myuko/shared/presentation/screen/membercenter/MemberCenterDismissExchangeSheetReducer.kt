package com.yy.myuko.shared.presentation.screen.membercenter

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/** [MemberCenterAction.DismissExchangeSheet]：将 [MemberCenterState.isExchangeSheetVisible] 置 false，
 *  并把 [MemberCenterState.exchangePreferredLevelId] 清回 null；与登录态无关。 */
internal suspend fun MemberCenterViewModel.reduceDismissExchangeSheet(
    state: ChangeableState<MemberCenterState>,
    action: MemberCenterAction.DismissExchangeSheet,
): ChangedState<MemberCenterState> =
    state.mutate { copy(isExchangeSheetVisible = false, exchangePreferredLevelId = null) } // 收起兑换弹窗 + 清意向等级
