/*
 * Handles acceptance of the change-primary dialog by hiding it and setting pendingEmailGate, the
 * flag RequestSetPrimary sets directly when no other primary exists.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class ConfirmChangePrimary {
    suspend operator fun invoke(
        state: ChangeableState<DeviceManageState>,
        primary: DeviceManageAction.ConfirmChangePrimary,
    ): ChangedState<DeviceManageState> {
        // 关闭更换主设备确认弹窗，并标记已确认
        return state.mutate { it.copy(showChangePrimaryConfirm = false, pendingEmailGate = true) }
    }
}
