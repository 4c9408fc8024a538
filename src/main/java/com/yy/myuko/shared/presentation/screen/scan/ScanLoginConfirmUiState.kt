package com.yy.myuko.shared.presentation.screen.scan

/** 扫码登录确认的纯数据 UI 状态。 */
data class ScanLoginConfirmUiState(
    val submitting: ScanLoginSubmit? = null,
    val dialog: ScanLoginConfirmDialog? = null,
    val expired: Boolean = false,
    val account: ScanLoginAccount? = null,
)
