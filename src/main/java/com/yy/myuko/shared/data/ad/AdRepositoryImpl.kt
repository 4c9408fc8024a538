package com.yy.myuko.shared.data.ad

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.mapLeftGenericError
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.data.ad.api.AdApi
import com.yy.myuko.shared.data.ad.api.GetConfigRequest
import com.yy.myuko.shared.data.ad.api.GetSlotsRequest
import com.yy.myuko.shared.data.ad.api.toDomain
import com.yy.myuko.shared.domain.ad.AdGateDenyMemo
import com.yy.myuko.shared.domain.ad.AdRepository
import com.yy.myuko.shared.domain.ad.AdSdkEvent
import com.yy.myuko.shared.domain.ad.AdSdkEventContext
import com.yy.myuko.shared.domain.ad.AdSignature
import com.yy.myuko.shared.domain.ad.AdSlotConfig
import com.yy.myuko.shared.domain.ad.ClaimResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * [AdRepository] 的实现：走 [AdApi]。签名答复（放行/否决原因/配额）记入 [AdGateDenyMemo]。
 */
class AdRepositoryImpl(
    private val api: AdApi,
) : AdRepository {
    /**
     * A null slotCode goes into the request unchanged. Each API item becomes one AdSlotConfig, in
     * the same order, and mapLeftGenericError converts only the error side.
     */
    override suspend fun getSlots(slotCode: String?): Either<GenericError, List<AdSlotConfig>> =
        api.getSlots(GetSlotsRequest(slotCode))
            .map { response -> response.slots.map { it.toDomain() } }
            .mapLeftGenericError()

    override suspend fun getSignature(slotCode: String, isVertical: Boolean): Either<DomainError, AdSignature> =
        api.getSignature(GetConfigRequest(slotCode = slotCode, isVertical = isVertical))
            .map { it.toDomain() }
            .onRight { signature ->
                AdGateDenyMemo.record(
                    slotCode = slotCode,
                    shouldShow = signature.shouldShow,
                    denyReason = signature.denyReason,
                    quotaExhausted = signature.quotaExhausted,
                    atEpochMs = currentTimeMillis(),
                )
            }

    /**
     * The signature string is sent as received; the reply maps straight to ClaimResult.
     */
    override suspend fun claim(slotCode: String, signature: String): Either<DomainError, ClaimResult> =
        api.claim(slotCode, signature).map { it.toDomain() }

    /**
     * The trailing map with an empty block replaces the server's JsonObject with Unit, so callers
     * learn only whether the call succeeded.
     */
    override suspend fun reportEvent(context: AdSdkEventContext, event: AdSdkEvent, extra: String?): Either<DomainError, Unit> =
        api.reportEvent(
            buildJsonObject {
                put("slotCode", context.slotCode)
                put("signature", context.signature)
                put("nonce", context.nonce)
                // When playbackDiagnosticSessionId is null the key is left out of the body
                // entirely; it is not written as JSON null.
                context.playbackDiagnosticSessionId?.let { put("playbackDiagnosticSessionId", it) }
                // The event type is sent as the enum constant's name in lower case; underscores
                // and digits stay as they are.
                put("eventType", event.type.name.lowercase())
                put("durationMs", event.durationMs)
                // A null extra is likewise omitted.
                extra?.let { put("extra", it) }
            },
        ).map { }
}
