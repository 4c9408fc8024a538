/*
 * Turns the PC-scan ad unlock into one PcAdUnlockScanOutcome: the final ad outcome is mapped to an
 * ad-side result, and a watched ad leads to the report step. retryReport is the report step alone,
 * so a report that failed on the network can be retried with the same nonce without another ad.
 * fakeOutcomes builds one-item ad flows for debug modes, and sceneRefusedText gives toast text for
 * refused scene codes.
 */
package com.yy.myuko.shared.presentation.screen.scan

import com.yy.myuko.shared.data.pcscan.api.PcScanDebugAdMode
import com.yy.myuko.shared.domain.pcscan.PcAdUnlockScanHandler
import com.yy.myuko.shared.domain.pcscan.PcAdUnlockScanOutcome
import com.yy.myuko.shared.domain.pcscan.error.PcScanError
import com.yy.myuko.shared.domain.pcscan.usecase.PcAdUnlockUseCase
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.presentation.ad.AdTaskFailureKind
import com.yy.myuko.shared.presentation.ad.AdTaskOutcome
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.lastOrNull

/**
 * [PcAdUnlockScanHandler] over the task-reward ad: [watch] runs the ad of
 * [AdTaskCode.PcScanAdUnlock], whose reward nonce comes back to this caller and is reported for
 * the PC through [useCase].
 */
class AdRewardPcAdUnlockScanHandler(
    private val useCase: PcAdUnlockUseCase,
    private val watch: () -> Flow<AdTaskOutcome>,
) : PcAdUnlockScanHandler {

    /**
     * lastOrNull collects the whole flow and keeps only its last outcome; an empty flow yields
     * null and becomes AdLoadFailed. For example, a last emission of Watched("n1") leads to
     * retryReport(scanCode, "n1").
     */
    override suspend fun watchThenReport(scanCode: String): PcAdUnlockScanOutcome =
        when (val outcome = watch().lastOrNull()) {
            is AdTaskOutcome.Watched -> retryReport(scanCode, outcome.nonce)
            is AdTaskOutcome.Failed -> when (outcome.kind) {
                AdTaskFailureKind.Busy -> PcAdUnlockScanOutcome.TooFrequent
                AdTaskFailureKind.DailyLimit -> PcAdUnlockScanOutcome.DailyLimit
                AdTaskFailureKind.NotWatched -> PcAdUnlockScanOutcome.NotWatched
                AdTaskFailureKind.ServerRejected -> PcAdUnlockScanOutcome.AdRejected(outcome.message)
                AdTaskFailureKind.Other -> PcAdUnlockScanOutcome.AdLoadFailed
            }
            // Giving up the ad maps to NotWatched, the same as a NotWatched failure kind.
            AdTaskOutcome.Abandoned -> PcAdUnlockScanOutcome.NotWatched
            null -> PcAdUnlockScanOutcome.AdLoadFailed
            else -> PcAdUnlockScanOutcome.UnlockFailed
        }

    override suspend fun retryReport(scanCode: String, rewardNonce: String): PcAdUnlockScanOutcome =
        useCase.report(scanCode, rewardNonce, AdTaskCode.PcScanAdUnlock.code).fold(
            ifRight = { PcAdUnlockScanOutcome.Unlocked },
            ifLeft = { error ->
                when (error) {
                    // The nonce travels in the outcome so the caller can pass it back to
                    // retryReport.
                    PcScanError.Network -> PcAdUnlockScanOutcome.ReportNetworkFailed(rewardNonce)
                    PcScanError.Expired -> PcAdUnlockScanOutcome.Expired
                    PcScanError.WrongAccount -> PcAdUnlockScanOutcome.AccountMismatch
                    PcScanError.NotAvailable -> PcAdUnlockScanOutcome.NotAvailable
                    is PcScanError.SceneRefused -> if (error.code == 4022) {
                        PcAdUnlockScanOutcome.AccountMismatch
                    } else {
                        PcAdUnlockScanOutcome.UnlockFailed
                    }
                    else -> PcAdUnlockScanOutcome.UnlockFailed
                }
            },
        )
}

/** The ad step's outcome that [mode] fakes. */
internal fun fakeOutcomes(mode: PcScanDebugAdMode): Flow<AdTaskOutcome> = when (mode) {
    // The fake nonce is "debug-" followed by the mode's name in lower case.
    PcScanDebugAdMode.Watched -> flowOf(AdTaskOutcome.Watched("debug-${mode.name.lowercase()}"))
    PcScanDebugAdMode.NotWatched -> flowOf(AdTaskOutcome.Abandoned)
    PcScanDebugAdMode.LoadFailed -> flowOf(AdTaskOutcome.Failed("暂无可看的广告"))
}

/** Toast text of a code the scene refused. */
internal fun sceneRefusedText(error: PcScanError.SceneRefused): String = when (error.code) {
    // Matches the 4022 case in retryReport; other codes show the server message, or fallback text
    // when that message is blank.
    4022 -> "请使用与电脑端相同的账号扫码"
    else -> error.message.ifBlank { "当前无法完成该操作，请稍后再试" }
}
