/*
 * Serializable redemption result; message defaults to an empty string, so input without that field
 * still decodes.
 */
package com.yy.myuko.shared.data.cardredeem.model

import kotlinx.serialization.Serializable

@Serializable
data class CardRedeemResponse(
    val coinAmount: Long,
    val duration: Int,
    val redeemType: Int,
    val unit: Int,
    val vipLevel: String,
    val message: String = "",
)
