/*
 * Serializable card redeem details, with the type, face value, unit, coin amount, status and
 * expiry time stored as numbers.
 */
package com.yy.myuko.shared.data.cardredeem.model

import kotlinx.serialization.Serializable

@Serializable
data class CardRedeemInfoResponse(
    val redeemType: Int,
    val faceValue: Int,
    val unit: Int,
    val coinAmount: Long,
    val status: Int,
    val expiredAt: Long,
)
