/*
 * Defines every action the exchange component can receive, from loading and opening through plan
 * selection, confirmation, ad rewards, refreshing and foreground changes. Data arrives through one
 * of two update actions.
 */
package com.yy.myuko.shared.presentation.component.exchange

import com.yy.myuko.shared.domain.welfare.model.ExchangePlanGroup

sealed interface ExchangeAction {
    data object LoadData : ExchangeAction

    data class Open(val preferredLevelId: String?) : ExchangeAction

    /**
     * Carries the level ids along with the plan groups and coin balance.
     */
    data class UpdateData(
        val groups: List<ExchangePlanGroup>,
        val coinBalance: Long,
        val currentLevelId: String?,
        val preferredLevelId: String?,
    ) : ExchangeAction

    /**
     * Carries only plan groups and balance, with no current or preferred level id.
     */
    data class UpdateControlledData(
        val groups: List<ExchangePlanGroup>,
        val coinBalance: Long,
    ) : ExchangeAction

    data class SelectGroup(val key: String) : ExchangeAction

    data class SelectPlan(val planId: String) : ExchangeAction

    data object ConfirmExchange : ExchangeAction

    data object DismissConfirmDialog : ExchangeAction

    data object ExecuteExchange : ExchangeAction

    data object WatchAdReward : ExchangeAction

    data object SelectAdReward : ExchangeAction

    data object RefreshData : ExchangeAction

    data class ChangeAppForeground(val foreground: Boolean) : ExchangeAction
}
