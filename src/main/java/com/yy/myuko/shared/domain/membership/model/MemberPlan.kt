/*
 * Describes a membership plan for sale; prices are integer cents and duration is fractional hours.
 */
package com.yy.myuko.shared.domain.membership.model

data class MemberPlan(
    val id: String,
    val name: String,
    /** 会员时长（小时）。 */
    val durationHours: Float,
    /** 售价（分）。 */
    val salePriceInCents: Int,
    /** 原价（分）。 */
    val originalPriceInCents: Int,
    val status: Int,
)
