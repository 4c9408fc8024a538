package com.yy.myuko.shared.domain.pcscan.usecase

import arrow.core.Either
import com.yy.myuko.shared.data.pcscan.api.PcScanApi
import com.yy.myuko.shared.data.pcscan.api.PcUnlockRewardRequest
import com.yy.myuko.shared.domain.pcscan.error.PcScanError

/** The reward report of a scanned ad-unlock code: the ad was watched, the PC gets its reward. */
class PcAdUnlockUseCase(private val api: PcScanApi) {
    suspend fun report(scanCode: String, rewardNonce: String, taskCode: String): Either<PcScanError, Unit> =
        api.reward(PcUnlockRewardRequest(scanCode = scanCode, action = "reward", rewardNonce = rewardNonce, taskCode = taskCode))
            .toResult()
}
