/*
 * Holds the coin-detail screen's loading flags, loaded records, balance and paging position as one
 * immutable value, with the chosen filter kept apart from the last loaded one.
 */
package com.yy.myuko.shared.presentation.screen.coin

import com.yy.myuko.shared.domain.coin.model.CoinRecord
import com.yy.myuko.shared.domain.coin.model.CoinRecordFilter

/** 金币明细页状态。 */
data class CoinDetailState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val records: List<CoinRecord> = emptyList(),
    val balance: Long? = null,
    val total: Int = 0,
    val pageIndex: Int = 1,
    val selectedFilter: CoinRecordFilter = CoinRecordFilter.ALL,
    val isLoadFailed: Boolean = false,
    /** 上一次成功拉回的筛选。 */
    val resolvedFilter: CoinRecordFilter? = null,
) {
    /**
     * True while fewer records are loaded than total; with the default total of 0 it starts false.
     */
    val hasMore: Boolean get() = records.size < total
}
