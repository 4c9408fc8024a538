package com.yy.myuko.shared.data.membership.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 会员套餐 API 模型。
 */
@Serializable
data class MemberPlanApiData(
    val id: String = "",
    val name: String = "",
    val durationHours: Float = 0f,
    @SerialName("salePrice") val salePriceInCents: Int = 0,
    @SerialName("originalPrice") val originalPriceInCents: Int = 0,
    val status: Int = 0
)
