/*
 * Implements BenefitRemote by sending every op through one private call helper. The helper hands
 * the op name, a JSON params string, a serializer and the session manager to invokeSemantic. Ops
 * without arguments send "{}", and the others build their params with buildJsonObject.
 */
package com.yy.myuko.shared.data.benefit.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 权益商店的服务端调用。 */
interface BenefitRemote {
    suspend fun catalog(): Either<DomainError, BenefitCatalogApiData>

    suspend fun mine(): Either<DomainError, MyBenefitsApiData>

    suspend fun buy(skuId: String, orderKey: String): Either<DomainError, BenefitBuyApiData>

    suspend fun activate(cardId: String, orderKey: String): Either<DomainError, BenefitActivateApiData>

    suspend fun order(orderKey: String): Either<DomainError, BenefitOrderApiData>
}

/** [BenefitRemote] 经语义调用通道；目录游客可读，其余需登录。 */
class BenefitApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) : BenefitRemote {
    /**
     * isIncognite is true only for guest calls while authSessionManager gives no authorization,
     * including when the manager itself is null. A signed-in catalog read goes out as a normal
     * call.
     */
    private suspend fun <T> call(op: String, params: String, serializer: KSerializer<T>, guest: Boolean = false): Either<DomainError, T> =
        rdicInvoker.invokeSemantic(op, params, serializer, authSessionManager, isIncognite = guest && authSessionManager?.authorization() == null)

    /**
     * The only op that passes guest = true.
     */
    override suspend fun catalog() = call("benefit.catalog", "{}", BenefitCatalogApiData.serializer(), guest = true)

    override suspend fun mine() = call("benefit.mine", "{}", MyBenefitsApiData.serializer())

    /**
     * The params come from buildJsonObject, so the ids are JSON-escaped rather than pasted into a
     * string.
     */
    override suspend fun buy(skuId: String, orderKey: String) =
        call("benefit.buy", buildJsonObject { put("skuId", skuId); put("orderKey", orderKey) }.toString(), BenefitBuyApiData.serializer())

    override suspend fun activate(cardId: String, orderKey: String) =
        call("benefit.activate", buildJsonObject { put("cardId", cardId); put("orderKey", orderKey) }.toString(), BenefitActivateApiData.serializer())

    override suspend fun order(orderKey: String) =
        call("benefit.order", buildJsonObject { put("orderKey", orderKey) }.toString(), BenefitOrderApiData.serializer())
}
