package com.yy.myuko.shared.domain.pcscan.usecase

import arrow.core.Either
import arrow.core.flatMap
import com.yy.myuko.shared.data.pcscan.api.PcScanAckApiData
import com.yy.myuko.shared.data.pcscan.api.PcScanApi
import com.yy.myuko.shared.data.pcscan.api.PcScanQueryApiData
import com.yy.myuko.shared.data.pcscan.api.PcUnlockClaimRequest
import com.yy.myuko.shared.data.pcscan.api.PcUnlockRejectRequest
import com.yy.myuko.shared.domain.pcscan.error.PcScanError
import com.yy.myuko.shared.domain.pcscan.error.toPcScanError
import com.yy.myuko.shared.domain.pcscan.model.PcScanLoginInfo
import com.yy.myuko.shared.domain.pcscan.model.PcScanScene
import com.yy.myuko.shared.domain.pcscan.model.PcScanSceneDetails

/** A scanned PC code, from the query that shows its card to the user's confirm or reject. */
class PcScanLoginUseCase(private val api: PcScanApi) {

    /** Asks what the code of [scene] is for (the PC then shows it as scanned). */
    suspend fun parseAndPrepareConfirm(scanCode: String, scene: PcScanScene): Either<PcScanError, PcScanLoginInfo> =
        api.query(scanCode, scene.wire).mapLeft { it.toPcScanError() }.map { it.toLoginInfo(scene) }

    suspend fun confirm(scanCode: String): Either<PcScanError, Unit> =
        api.claim(PcUnlockClaimRequest(scanCode = scanCode, action = "confirm")).toResult()

    suspend fun reject(scanCode: String): Either<PcScanError, Unit> =
        api.reject(PcUnlockRejectRequest(scanCode = scanCode, action = "reject", reason = "user_reject")).toResult()

    /** Rejects the code because the ad of its ad-unlock was not watched through. */
    suspend fun rejectAdNotCompleted(scanCode: String): Either<PcScanError, Unit> =
        api.reject(PcUnlockRejectRequest(scanCode = scanCode, action = "reject", reason = "ad_not_completed")).toResult()
}

/** The scene as the server names it. */
val PcScanScene.wire: String
    get() = when (this) {
        PcScanScene.Login -> "login"
        PcScanScene.Unlock -> "unlock"
        PcScanScene.AdUnlock -> "adreward"
        PcScanScene.CoinExchange -> "coin_exchange"
    }

/** A refused acknowledgement is [PcScanError.Rejected]. */
internal fun Either<com.yy.myuko.business.base.error.DomainError, PcScanAckApiData>.toResult(): Either<PcScanError, Unit> =
    mapLeft { it.toPcScanError() }.flatMap { ack -> if (ack.success) Either.Right(Unit) else Either.Left(PcScanError.Rejected) }

private fun PcScanQueryApiData.toLoginInfo(scene: PcScanScene) = PcScanLoginInfo(
    pcDeviceName = pcDeviceName,
    platform = platform,
    ipRegion = ipRegion,
    createdAt = createdAt?.content?.takeIf { it.isNotBlank() },
    scene = scene,
    details = when (scene) {
        PcScanScene.Login -> null
        PcScanScene.Unlock -> PcScanSceneDetails.Unlock(videoTitle, episodeNo, unlockType, unlockDurationSec)
        PcScanScene.AdUnlock -> PcScanSceneDetails.AdReward(creditDelta, creditBalance, rewardType, amount)
        PcScanScene.CoinExchange -> PcScanSceneDetails.CoinExchange(vipLevelName, coinPrice, vipDays, coinBalance)
    },
)
