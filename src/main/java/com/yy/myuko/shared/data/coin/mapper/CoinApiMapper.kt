package com.yy.myuko.shared.data.coin.mapper

import com.yy.myuko.shared.data.coin.model.CoinRecordApiItem
import com.yy.myuko.shared.data.coin.model.CoinRecordListApiData
import com.yy.myuko.shared.domain.coin.model.CoinRecord
import com.yy.myuko.shared.domain.coin.model.CoinRecordListResult

fun CoinRecordListApiData.toDomain(): CoinRecordListResult {
    return CoinRecordListResult(
        total = total,
        records = records.map { it.toDomain() },
    )
}

/**
 * Copies every field unchanged except id, whose string is parsed as a Long: a non-numeric id such
 * as "abc" becomes 0L, so several such records share id 0.
 */
fun CoinRecordApiItem.toDomain(): CoinRecord {
    return CoinRecord(
        id = id.toLongOrNull() ?: 0L,
        type = type,
        typeName = typeName,
        amount = amount,
        balance = balance,
        remark = remark,
        createdAt = createdAt,
    )
}
