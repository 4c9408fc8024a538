/*
 * Serializable list of coin records; total comes as given and is never checked against the size of
 * records.
 */
package com.yy.myuko.shared.data.coin.model

import kotlinx.serialization.Serializable

@Serializable
data class CoinRecordListApiData(
    val total: Int,
    val records: List<CoinRecordApiItem>,
)
