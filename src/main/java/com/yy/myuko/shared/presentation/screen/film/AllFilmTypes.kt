/*
 * Declares the all-films screen's sealed types: its one-off message effect, the primary channel
 * load state, the billing filter configuration and the kinds of filter bar row.
 */
package com.yy.myuko.shared.presentation.screen.film

import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.domain.category.model.BillingOption
import com.yy.myuko.shared.domain.category.model.FilterDimension

/** 全部影片页一次性效果。 */
sealed interface AllFilmEffect {
    data class ShowMessage(val message: String) : AllFilmEffect
}

/** 一级频道列表的加载状态。 */
sealed interface PrimaryChannelsLoadState {
    data object Loading : PrimaryChannelsLoadState

    data object Resolved : PrimaryChannelsLoadState

    data class Error(val error: GenericError) : PrimaryChannelsLoadState
}

/**
 * 付费筛选配置:加载中;服务端不可用(不显示付费行);没给付费维度(显示默认选项);已取到选项。
 */
sealed interface BillingConfig {
    data object Loading : BillingConfig

    data object Unavailable : BillingConfig

    data object AbsentFallback : BillingConfig

    /**
     * Only the resolved case carries options; the other three cases are objects with no data.
     */
    data class Resolved(val options: List<BillingOption>) : BillingConfig
}

/** 筛选栏的一行:排序、付费、子频道或一个筛选维度。 */
sealed interface FilterBarRow {
    data object Sort : FilterBarRow

    data object Billing : FilterBarRow

    /**
     * SubChannel and Dimension wrap the same FilterDimension type; only the row kind tells them
     * apart.
     */
    data class SubChannel(val dimension: FilterDimension) : FilterBarRow

    data class Dimension(val dimension: FilterDimension) : FilterBarRow
}
