/*
 * Passes card lookups and redemptions straight to the API with the same arguments and result
 * types.
 */
package com.yy.myuko.shared.domain.cardredeem.usecase

import arrow.core.Either
import com.yy.myuko.shared.data.cardredeem.api.CardRedeemApi
import com.yy.myuko.shared.data.cardredeem.error.CardRedeemError
import com.yy.myuko.shared.data.cardredeem.model.CardRedeemInfoResponse
import com.yy.myuko.shared.data.cardredeem.model.CardRedeemResponse

/** 卡密兑换 use case：查询卡密信息，兑换卡密。 */
class CardRedeemUseCase(private val api: CardRedeemApi) {
    suspend fun queryInfo(cardKey: String, cardNo: String?): Either<CardRedeemError, CardRedeemInfoResponse> =
        api.queryInfo(cardKey, cardNo)

    /**
     * Invoking the use case redeems; cardNo may be null and is forwarded as is.
     */
    suspend operator fun invoke(cardKey: String, cardNo: String?): Either<CardRedeemError, CardRedeemResponse> =
        api.redeem(cardKey, cardNo)
}
