package com.yy.myuko.shared.domain.pcscan

/** The ad-unlock flow of a scanned code: watch a rewarded ad, then report its reward for the PC. */
interface PcAdUnlockScanHandler {
    suspend fun watchThenReport(scanCode: String): PcAdUnlockScanOutcome

    /** Sends again a report that did not reach the server. */
    suspend fun retryReport(scanCode: String, rewardNonce: String): PcAdUnlockScanOutcome
}
