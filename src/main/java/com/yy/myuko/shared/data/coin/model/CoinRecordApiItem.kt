/*
 * Holds one coin record as kotlinx serialization decodes it; id arrives as a string, and every
 * field is required.
 */
package com.yy.myuko.shared.data.coin.model

import kotlinx.serialization.Serializable

@Serializable
data class CoinRecordApiItem(
    val id: String,
    val type: Int,
    val typeName: String,
    val amount: Long,
    val balance: Long,
    val remark: String,
    val createdAt: String,
)
