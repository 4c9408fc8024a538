/*
 * Serializable request that carries a required card key and an optional card number, which
 * defaults to null.
 */
package com.yy.myuko.shared.data.cardredeem.model

import kotlinx.serialization.Serializable

@Serializable
data class CardRedeemRequest(
    val cardKey: String,
    val cardNo: String? = null,
)
