/*
 * Pure state step for dismissing the bind-email dialog; the action itself is unused.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * [DeviceManageAction.DismissBindEmail] 的 reducer。
 *
 * 清空 `primaryCheckRequiredEmail` 并关闭绑定邮箱弹窗。
 */
internal fun dismissBindEmailReducer(
    state: ChangeableState<DeviceManageState>,
    action: DeviceManageAction.DismissBindEmail,
): ChangedState<DeviceManageState> {
    // Clears the same email field as the cancel reducer but hides the bind-email dialog instead of
    // the primary-email one, and leaves `pendingEmailGate` as it was.
    return state.mutate {
        copy(
            primaryEmail = null,
            showBindEmailDialog = false,
        )
    }
}
