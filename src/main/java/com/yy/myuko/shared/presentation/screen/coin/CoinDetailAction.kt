/*
 * Lists what the coin detail screen can ask for: a reload, the next page, or a different record
 * filter.
 */
package com.yy.myuko.shared.presentation.screen.coin

import com.yy.myuko.shared.domain.coin.model.CoinRecordFilter

/** 金币明细页动作。 */
sealed interface CoinDetailAction {
    data object Refresh : CoinDetailAction
    data object LoadMore : CoinDetailAction
    data class SelectFilter(val filter: CoinRecordFilter) : CoinDetailAction
}
