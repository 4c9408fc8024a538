/*
 * Pure, non-suspending state step for cancelling the primary-email dialog; the action carries
 * nothing that is read.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/**
 * [DeviceManageAction.CancelChangePrimary] 的 reducer。
 *
 * 清空 `primaryCheckRequiredEmail` 并关闭切主弹窗。
 */
internal fun cancelChangePrimaryReducer(
    state: ChangeableState<DeviceManageState>,
    action: DeviceManageAction.CancelChangePrimary,
): ChangedState<DeviceManageState> {
    // Both fields are set to constants, so a repeated cancel leaves the state unchanged.
    return state.mutate {
        copy(
            primaryEmail = null,
            showChangePrimaryConfirm = false,
        )
    }
}
