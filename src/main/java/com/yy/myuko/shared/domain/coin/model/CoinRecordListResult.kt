package com.yy.myuko.shared.domain.coin.model

/**
 * 硬币流水列表结果
 */
data class CoinRecordListResult(
    val total: Int,
    val records: List<CoinRecord>,
)
