package com.yy.myuko.shared.presentation.component.exchange

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Exchange state to render, together with whether the exchange tab is shown.
 */
@StabilityInferred(parameters = 1)
public data class VipUnlockVisibleExchange(
    val state: ExchangeState,
    val showExchangeTab: Boolean,
)
