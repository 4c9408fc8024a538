package com.yy.myuko.shared.presentation.screen.scan

/** 扫码登录确认的纯数据 UI 状态。 */
data class ScanLoginConfirmUiState(
    val submitting: ScanLoginSubmit? = null,
    val dialog: ScanLoginConfirmDialog? = null,
    val expired: Boolean = false,
    val account: ScanLoginAccount? = null,
)

/** The login call in flight. */
enum class ScanLoginSubmit { Confirm, Reject, Report }

/** Dialogs of the confirmation page. */
sealed interface ScanLoginConfirmDialog {
    data object Expired : ScanLoginConfirmDialog
    /** [retry] is the submit that failed. */
    data class NetworkFailure(val retry: ScanLoginSubmit) : ScanLoginConfirmDialog
    data class DeviceLimit(val message: String) : ScanLoginConfirmDialog
    data class AccountBlocked(val title: String, val message: String) : ScanLoginConfirmDialog
}
