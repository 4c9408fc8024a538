package com.yy.myuko.shared.domain.welfare.model

/**
 * VIP exchange order status.
 */
data class ExchangeOrderStatus(
    val found: Boolean,
    val orderId: String,
    val status: Int,
    val coinDeducted: Boolean,
    val vipGranted: Boolean,
    val planId: String,
    val payMethod: Int,
)
