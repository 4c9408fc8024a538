/*
 * Pure state step run when email binding succeeds; the action's payload is never read.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * [DeviceManageAction.BindEmailSuccess] 的 reducer。
 *
 * 关闭绑定邮箱弹窗并标记绑定成功。
 */
internal fun bindEmailSuccessReducer(
    state: ChangeableState<DeviceManageState>,
    action: DeviceManageAction.BindEmailSuccess,
): ChangedState<DeviceManageState> {
    // `pendingEmailGate` stays true until `resolveEmailGateReducer` resets it to false on the next
    // gate resolution.
    return state.mutate {
        copy(
            showBindEmailDialog = false,
            pendingEmailGate = true,
        )
    }
}
