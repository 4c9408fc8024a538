/*
 * A closed set of four scan outcomes, so any exhaustive when over ScanEffect has to handle every
 * case.
 */
package com.yy.myuko.shared.presentation.screen.scan

import com.yy.myuko.shared.domain.pcscan.model.PcScanLoginInfo

sealed interface ScanEffect {
    /**
     * Carries the scanned code together with its login info to the next screen.
     */
    data class NavigateToLoginConfirm(
        val scanCode: String,
        val info: PcScanLoginInfo,
    ) : ScanEffect

    data class ShowToast(val message: String) : ScanEffect

    data object Finish : ScanEffect

    data object NavigateToLogin : ScanEffect
}
