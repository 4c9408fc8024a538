package com.yy.myuko.shared.domain.benefit

/** 购买结果：订单号、订单状态，以及是否为重复订单。 */
data class BenefitBuyResult(
    val orderId: String?,
    val status: BenefitOrderStatus?,
    val duplicate: Boolean,
)
