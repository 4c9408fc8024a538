package com.yy.myuko.shared.data.pcscan.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** What the server tells of a scanned code: the PC that shows it and, by scene, what it is for. */
@Serializable
data class PcScanQueryApiData(
    val scene: String? = null,
    val pcDeviceName: String? = null,
    val platform: String? = null,
    val ipRegion: String? = null,
    /** Epoch seconds or milliseconds, or time text. */
    val createdAt: JsonPrimitive? = null,
    val videoTitle: String? = null,
    val episodeNo: String? = null,
    val unlockType: String? = null,
    val unlockDurationSec: String? = null,
    val creditDelta: String? = null,
    val creditBalance: String? = null,
    val rewardType: String? = null,
    val amount: String? = null,
    val vipLevelName: String? = null,
    val coinPrice: String? = null,
    val vipDays: String? = null,
    val coinBalance: String? = null,
)

@Serializable
data class PcScanAckApiData(val success: Boolean = true, val message: String = "")

/** PC scan codes (needs login): query a scanned code, then confirm, reject or report an ad reward for it. */
interface PcScanApi {
    /** Marks the code scanned on the PC and answers what it is for; [scene] is the wire name. */
    suspend fun query(scanCode: String, scene: String): Either<DomainError, PcScanQueryApiData>

    suspend fun claim(request: PcUnlockClaimRequest): Either<DomainError, PcScanAckApiData>

    suspend fun reject(request: PcUnlockRejectRequest): Either<DomainError, PcScanAckApiData>

    suspend fun reward(request: PcUnlockRewardRequest): Either<DomainError, PcScanAckApiData>
}

/**
 * [PcScanApi] over the semantic ops `pcUnlock.query` and `pcUnlock.claim`; the claim op takes the
 * confirm, reject and reward requests, told apart by their `action`.
 */
class DraftRdicPcScanApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) : PcScanApi {
    override suspend fun query(scanCode: String, scene: String): Either<DomainError, PcScanQueryApiData> =
        rdicInvoker.invokeSemantic(
            "pcUnlock.query",
            buildJsonObject {
                put("scanCode", scanCode)
                put("scene", scene)
            }.toString(),
            PcScanQueryApiData.serializer(),
            authSessionManager,
        )

    override suspend fun claim(request: PcUnlockClaimRequest): Either<DomainError, PcScanAckApiData> =
        rdicInvoker.invokeSemantic(
            "pcUnlock.claim",
            getRdicParamsJson().encodeToString(PcUnlockClaimRequest.serializer(), request),
            PcScanAckApiData.serializer(),
            authSessionManager,
        )

    override suspend fun reject(request: PcUnlockRejectRequest): Either<DomainError, PcScanAckApiData> =
        rdicInvoker.invokeSemantic(
            "pcUnlock.claim",
            getRdicParamsJson().encodeToString(PcUnlockRejectRequest.serializer(), request),
            PcScanAckApiData.serializer(),
            authSessionManager,
        )

    override suspend fun reward(request: PcUnlockRewardRequest): Either<DomainError, PcScanAckApiData> =
        rdicInvoker.invokeSemantic(
            "pcUnlock.claim",
            getRdicParamsJson().encodeToString(PcUnlockRewardRequest.serializer(), request),
            PcScanAckApiData.serializer(),
            authSessionManager,
        )
}

/** Debug stand-in for the ad step of the scan ad-unlock (outcome to fake); none in this build. */
enum class PcScanDebugAdMode {
    Watched, NotWatched, LoadFailed;

    companion object {
        fun read(): PcScanDebugAdMode? = null
    }
}
