/*
 * Pairs the current VIP level ID and expiry string with the list of plan groups.
 */
package com.yy.myuko.shared.domain.welfare.model

data class VipPlansResult(
    val currentVipLevelId: String,
    val currentVipExpireAt: String,
    val groups: List<VipPlanGroup>,
)
