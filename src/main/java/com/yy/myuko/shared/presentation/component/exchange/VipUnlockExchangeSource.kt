package com.yy.myuko.shared.presentation.component.exchange

import com.yy.myuko.shared.domain.welfare.model.ExchangePlanGroup

/**
 * Data source for the exchange section of the VIP unlock sheet:
 *
 * - [AutoLoad]: carries no data of its own.
 * - [Controlled]: carries the plan groups, coin balance and loading flag supplied by the caller.
 */
public sealed interface VipUnlockExchangeSource {
    /**
     * A data object, so every AutoLoad reference is equal.
     */
    public data object AutoLoad : VipUnlockExchangeSource

    /**
     * Equality covers all three fields, so changing isLoading alone yields an unequal source.
     */
    public data class Controlled(
        val groups: List<ExchangePlanGroup>,
        val coinBalance: Long,
        val isLoading: Boolean,
    ) : VipUnlockExchangeSource
}
