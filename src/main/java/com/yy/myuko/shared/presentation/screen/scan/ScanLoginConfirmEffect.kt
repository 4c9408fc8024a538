/*
 * A closed set of four results from the login confirmation flow; exhaustive when expressions must
 * cover each one.
 */
package com.yy.myuko.shared.presentation.screen.scan

sealed interface ScanLoginConfirmEffect {
    data object BackToScan : ScanLoginConfirmEffect

    data object ExitToMe : ScanLoginConfirmEffect

    data object OpenDeviceManage : ScanLoginConfirmEffect

    /**
     * success defaults to false, so callers must pass true to mark a toast as a success.
     */
    data class ShowToast(
        val message: String,
        val success: Boolean = false,
    ) : ScanLoginConfirmEffect
}
