package com.yy.myuko.shared.presentation.screen.coin

import kotlinx.serialization.Serializable

/** 金币明细页的账号快照：余额与"全部"筛选的首页记录（最多 20 条）。 */
@Serializable
data class CoinSnap(
    val balance: Long? = null,
    val records: List<CoinRecordSnap> = emptyList(),
    val total: Int = 0,
    val recordsResolved: Boolean = false,
)
