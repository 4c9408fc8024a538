/*
 * Declares the device management screen's user actions and its one-off effects. The actions cover
 * refreshing, removing a device in two steps, renaming, changing the primary device through a
 * confirm and a verification code, and an email-binding gate. The effects are a plain message and
 * a request to confirm a removal.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.yy.myuko.shared.domain.device.model.LoginDevice

/** 设备管理页的用户操作。 */
sealed interface DeviceManageAction {
    data object AppForeground : DeviceManageAction
    data object Refresh : DeviceManageAction
    data class DeleteDevice(val device: LoginDevice) : DeviceManageAction
    data class ConfirmDelete(val device: LoginDevice) : DeviceManageAction
    data class Rename(val deviceId: String, val newName: String) : DeviceManageAction
    data class RequestSetPrimary(val device: LoginDevice) : DeviceManageAction
    /**
     * Carries no device, so the target of the primary change is not part of this action.
     */
    data object ConfirmChangePrimary : DeviceManageAction
    data object CancelChangePrimary : DeviceManageAction
    data object BindEmailSuccess : DeviceManageAction
    data object DismissBindEmail : DeviceManageAction
    data object ResolveEmailGate : DeviceManageAction
    data class PrimaryVerifyCodeChanged(val code: String) : DeviceManageAction
    data object SendPrimaryVerifyCode : DeviceManageAction
    data object SubmitPrimaryVerifyCode : DeviceManageAction
    data object DismissPrimaryVerifyDialog : DeviceManageAction
}

/** 设备管理页的一次性效果。 */
sealed interface DeviceManageEffect {
    /**
     * ShowDeleteConfirm hands over a LoginDevice of the kind that ConfirmDelete sends back.
     */
    data class ShowMessage(val message: String) : DeviceManageEffect

    /** Asks the screen to confirm removing [device]. */
    data class ShowDeleteConfirm(val device: LoginDevice) : DeviceManageEffect
}
