/*
 * Holds the whole device-management screen state as one immutable value: the loaded devices with
 * their limits, the show flags for the change-primary, verify and bind-email dialogs, and the
 * device or rename each pending action targets. The derived values currentDevice, isPrimaryView,
 * the two texts and isLoadFailed are recomputed from the list on every read, so they always match
 * it. For example, if no row has isCurrent set, currentDevice is null and isPrimaryView is false.
 * toString is overridden so that printing the state never shows the typed verification code.
 */
package com.yy.myuko.shared.presentation.screen.device

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.device.model.LoginDevice
import com.yy.myuko.shared.presentation.screen.auth.SendCodeUiState

/**
 * 设备管理页 UI 状态。
 */
@Stable
data class DeviceManageState(
    val isLoading: Boolean = true,
    val devices: List<LoginDevice> = emptyList(),
    val maxDevices: Int = 5,
    val maxConcurrent: Int = 3,
    val onlineCount: Int = 0,
    val isOperating: Boolean = false,
    val primaryCandidate: LoginDevice? = null,
    val showChangePrimaryConfirm: Boolean = false,
    val showPrimaryVerifyDialog: Boolean = false,
    val showBindEmailDialog: Boolean = false,
    val primaryEmail: String? = null,
    val primaryEmailMask: String = "",
    val primaryVerifyCode: String = "",
    val sendCodeUiState: SendCodeUiState = SendCodeUiState.Ready.Idle,
    val isVerifyingPrimary: Boolean = false,
    val pendingDeleteDevice: LoginDevice? = null,
    val pendingDeleteIndex: Int = -1,
    val pendingRename: PendingRename? = null,
    val pendingEmailGate: Boolean = false,
    val loadError: String? = null,
) {
    /** 列表中标记为当前设备的行 */
    val currentDevice: LoginDevice? get() = devices.find { it.isCurrent }

    /** 当前设备是否为主设备 */
    val isPrimaryView: Boolean get() = currentDevice?.isPrimary == true

    /** 「当前登录设备（N）」标题右侧数字 */
    val deviceCountText: String get() = "当前登录设备（${devices.size}）"

    /** 「同时登录设备上限：N 台」文案 */
    val maxConcurrentText: String get() = "同时登录设备上限：$maxConcurrent 台"

    /** 加载失败且没有可展示的旧数据 */
    val isLoadFailed: Boolean get() = loadError != null && devices.isEmpty()

    /**
     * [DeviceManageState] 含单次验证码原文 [primaryVerifyCode]。手写 [toString]
     * 对其显式脱敏，防 log / 诊断 dump 意外泄露。
     */
    override fun toString(): String = buildString {
        // The generated data-class toString is replaced, so a new constructor property appears in
        // printed state only once it is added here by hand.
        append("DeviceManageState(")
        append("isLoading=$isLoading, ")
        // Rows print through LoginDevice's own toString.
        append("devices=$devices, ")
        append("maxDevices=$maxDevices, ")
        append("maxConcurrent=$maxConcurrent, ")
        append("onlineCount=$onlineCount, ")
        append("isOperating=$isOperating, ")
        append("primaryCandidate=$primaryCandidate, ")
        append("showChangePrimaryConfirm=$showChangePrimaryConfirm, ")
        append("showPrimaryVerifyDialog=$showPrimaryVerifyDialog, ")
        append("showBindEmailDialog=$showBindEmailDialog, ")
        // Only primaryVerifyCode is masked; primaryEmail and primaryEmailMask are printed as they
        // are.
        append("primaryEmail=$primaryEmail, ")
        append("primaryEmailMask=$primaryEmailMask, ")
        // A fixed mask is written whatever the code holds, so even an empty code prints as *** and
        // its length is not shown.
        append("primaryVerifyCode=***, ")
        append("sendCodeUiState=$sendCodeUiState, ")
        append("isVerifyingPrimary=$isVerifyingPrimary, ")
        append("pendingDeleteDevice=$pendingDeleteDevice, ")
        // Defaults to -1, alongside a null pendingDeleteDevice.
        append("pendingDeleteIndex=$pendingDeleteIndex, ")
        append("pendingRename=$pendingRename, ")
        append("pendingEmailGate=$pendingEmailGate, ")
        // The last field has no trailing separator before the closing parenthesis.
        append("loadError=$loadError")
        append(")")
    }
}
