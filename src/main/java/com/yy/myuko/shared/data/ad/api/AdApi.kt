/*
 * Wraps the ad endpoints as semantic calls on the optional SemanticInvoker. Each call passes a
 * semantic name, its parameters as a JSON string, the response serializer and the optional
 * AuthSessionManager. Request classes are encoded with the shared getRdicParamsJson instance;
 * claim and reportEvent build or pass a JsonObject and send its toString. reportEvent and
 * reportRenderProof decode the reply only as a raw JsonObject.
 */
package com.yy.myuko.shared.data.ad.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 广告 API：广告位配置、展示签名、领奖、SDK 事件与渲染证明上报。广告位未登录也可拉取。 */
class AdApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * The parameters are encoded with the same Json instance as the other request classes. The
     * trailing true is passed here, for ad.config, ad.reportEvent and ad.renderProof.
     */
    suspend fun getSlots(request: GetSlotsRequest): Either<DomainError, GetSlotsResponse> =
        rdicInvoker.invokeSemantic(
            "ad.slots",
            getRdicParamsJson().encodeToString(GetSlotsRequest.serializer(), request),
            GetSlotsResponse.serializer(),
            authSessionManager,
            true,
        )

    /**
     * Sent under the ad.config name, but decoded into the signature response that AdRepositoryImpl
     * maps to AdSignature.
     */
    suspend fun getSignature(request: GetConfigRequest): Either<DomainError, GetSignatureResponse> =
        rdicInvoker.invokeSemantic(
            "ad.config",
            getRdicParamsJson().encodeToString(GetConfigRequest.serializer(), request),
            GetSignatureResponse.serializer(),
            authSessionManager,
            true,
        )

    /**
     * The only call here without the trailing true argument, so it takes invokeSemantic's default
     * for that parameter.
     */
    suspend fun claim(slotCode: String, signature: String): Either<DomainError, ClaimRewardResponse> =
        rdicInvoker.invokeSemantic(
            "ad.claim",
            buildJsonObject {
                // The keys are written by hand rather than through a serializer, so they must
                // match what the server reads for ad.claim.
                put("slotCode", slotCode)
                put("signature", signature)
            }.toString(),
            ClaimRewardResponse.serializer(),
            authSessionManager,
        )

    /** [params] 为已编码的事件参数。 */
    suspend fun reportEvent(params: JsonObject): Either<DomainError, JsonObject> =
        rdicInvoker.invokeSemantic("ad.reportEvent", params.toString(), JsonObject.serializer(), authSessionManager, true)

    /**
     * The caller ignores the reply body; only Left or Right matters.
     */
    suspend fun reportRenderProof(request: AdRenderProofReportRequest): Either<DomainError, JsonObject> =
        rdicInvoker.invokeSemantic(
            "ad.renderProof",
            getRdicParamsJson().encodeToString(AdRenderProofReportRequest.serializer(), request),
            JsonObject.serializer(),
            authSessionManager,
            true,
        )
}
