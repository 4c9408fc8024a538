package com.yy.myuko.shared.presentation.component.exchange

import com.yy.myuko.shared.domain.welfare.model.ExchangePlan
import com.yy.myuko.shared.domain.welfare.model.ExchangePlanGroup

/** State of the coin exchange sheet: plan groups, the selection, the balance and the ad-reward entry. */
data class ExchangeState(
    val exchangeGroups: List<ExchangePlanGroup> = emptyList(),
    val selectedGroupKey: String? = null,
    val selectedPlanId: String? = null,
    val currentLevelId: String? = null,
    val preferredLevelId: String? = null,
    val coinBalance: Long = 0L,
    val isLoading: Boolean = false,
    val isExchanging: Boolean = false,
    val showConfirmDialog: Boolean = false,
    val pendingExchangeKey: String? = null,
    val adReward: ExchangeAdReward? = null,
    val isAdRewardSelected: Boolean = false,
    val isClaimingAdReward: Boolean = false,
    val isAdRewardExhausted: Boolean = false,
    val isRewardedAdAvailable: Boolean = true,
) {
    /** Plans of the selected group. */
    val exchangePlans: List<ExchangePlan>
        get() = exchangeGroups.firstOrNull { it.key == selectedGroupKey }?.plans.orEmpty()

    val selectedPlan: ExchangePlan?
        get() = exchangePlans.firstOrNull { it.id == selectedPlanId }

    /** The ad-reward entry, shown only while the rewarded ad slot is available. */
    val visibleAdReward: ExchangeAdReward?
        get() = adReward?.takeIf { isRewardedAdAvailable }
}
