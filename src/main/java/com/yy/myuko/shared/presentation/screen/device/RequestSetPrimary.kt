/*
 * Begins choosing a primary device. It ignores the request while an operation runs, posts a
 * message if the device is already primary, and otherwise stores the device as primaryCandidate
 * with an empty verification code. When a different device is primary it shows the change
 * confirmation; otherwise it sets pendingEmailGate directly.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

internal class RequestSetPrimary(
    private val viewModel: DeviceManageViewModel,
) {
    suspend operator fun invoke(
        state: ChangeableState<DeviceManageState>,
        primary: DeviceManageAction.RequestSetPrimary,
    ): ChangedState<DeviceManageState> = if (state.snapshot.isOperating) {
        state.noChange()
    } else {
        val device = primary.device
        if (device.isPrimary) {
            viewModel.poseEffect(DeviceManageEffect.ShowMessage("当前设备已是主设备"))
            state.noChange()
        } else {
            // 已有其他主设备时先弹出更换确认
            val hasOtherPrimary = state.snapshot.devices.any {
                // Comparing deviceId excludes the chosen device itself, so only a different
                // primary triggers the dialog.
                it.isPrimary && it.deviceId != device.deviceId
            }
            if (!hasOtherPrimary) {
                state.mutate {
                    // The candidate's verification code starts empty so an earlier entry is not
                    // carried over.
                    copy(
                        primaryCandidate = device,
                        primaryVerifyCode = "",
                        pendingEmailGate = true,
                    )
                }
            } else {
                // pendingEmailGate is left unchanged here; ConfirmChangePrimary sets it once the
                // dialog is accepted.
                state.mutate {
                    copy(
                        primaryCandidate = device,
                        showChangePrimaryConfirm = true,
                        primaryVerifyCode = "",
                    )
                }
            }
        }
    }
}
