/*
 * Queries a card key's info and redeems it through the semantic invoker. Both public calls go
 * through one private helper, which encodes the same request type and decodes the operation's own
 * response type. The helper also turns any DomainError into a CardRedeemError and leaves successes
 * untouched. The extension at the bottom chooses the error: HTTP 429 becomes a rate-limit error,
 * and other HTTP errors keep the server's description unless it is blank. An unauthorized error
 * asks the user to log in, and every other error gets a generic network message.
 */
package com.yy.myuko.shared.data.cardredeem.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.cardredeem.error.CardRedeemError
import com.yy.myuko.shared.data.cardredeem.model.CardRedeemInfoResponse
import com.yy.myuko.shared.data.cardredeem.model.CardRedeemRequest
import com.yy.myuko.shared.data.cardredeem.model.CardRedeemResponse
import kotlinx.serialization.KSerializer

/**
 * 卡密兑换 API：查询卡密信息、兑换卡密。失败统一映射为 [CardRedeemError]。
 */
class CardRedeemApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    suspend fun queryInfo(cardKey: String, cardNo: String?): Either<CardRedeemError, CardRedeemInfoResponse> =
        call("card.info", CardRedeemRequest(cardKey, cardNo), CardRedeemInfoResponse.serializer())

    suspend fun redeem(cardKey: String, cardNo: String?): Either<CardRedeemError, CardRedeemResponse> =
        call("card.redeem", CardRedeemRequest(cardKey, cardNo), CardRedeemResponse.serializer())

    /**
     * The request serializer is fixed; only the response serializer follows T.
     */
    private suspend fun <T> call(op: String, request: CardRedeemRequest, serializer: KSerializer<T>): Either<CardRedeemError, T> =
        rdicInvoker.invokeSemantic(
            op,
            getRdicParamsJson().encodeToString(CardRedeemRequest.serializer(), request),
            serializer,
            authSessionManager,
        ).mapLeft { it.toCardRedeemError() }
}

/** 429 是连续失败限流；其余带服务端文案的错误原样提示。 */
internal fun DomainError.toCardRedeemError(): CardRedeemError = when (this) {
    is DomainError.Network.Http ->
        if (code == 429) CardRedeemError.RateLimitError()
        else CardRedeemError.Unknown(description.ifBlank { "兑换失败，请稍后再试" })
    // Unauthorized is matched by equality, not by type. Http(429, any text) gives RateLimitError
    // and drops the text. Http(500, " ") gives the fallback message because the description is
    // blank. A non-HTTP network error lands in else.
    DomainError.Network.Unauthorized -> CardRedeemError.Unknown("请先登录")
    else -> CardRedeemError.Unknown("网络异常，请稍后再试")
}
