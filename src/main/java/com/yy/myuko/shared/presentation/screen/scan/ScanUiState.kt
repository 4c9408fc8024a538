package com.yy.myuko.shared.presentation.screen.scan

/** Pure UI state for scanning. */
data class ScanUiState(
    val permission: ScanPermissionState = ScanPermissionState.Checking,
    val busy: Boolean = false,
    val dialog: ScanDialog? = null,
    val awaitingLogin: Boolean = false,
    val cameraOff: Boolean = false,
    /** Camera/permission APIs unavailable on this host. */
    val cameraUnavailable: Boolean = false,
) {
    /**
     * True only when permission is granted and nothing is busy, shown or pending; cameraOff is not
     * checked.
     */
    val scanning: Boolean
        get() = permission == ScanPermissionState.Granted &&
            !busy && dialog == null && !awaitingLogin
}

/** Camera permission as the scan page sees it. */
enum class ScanPermissionState { Checking, Requesting, Granted, DeniedRetryable, Denied }

/** Dialogs the scan page shows. */
enum class ScanDialog { Expired, NetworkFailure, AccountMismatch }

/** The torch under the viewfinder: whether it is [on], and the tap that switches it. */
data class ScanTorchUi(val on: Boolean, val onToggle: () -> Unit)
