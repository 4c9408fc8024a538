/*
 * Reports a subscription order outcome, flagging coin deduction, VIP grant and duplicate orders.
 */
package com.yy.myuko.shared.domain.welfare.model

data class SubscribeResult(
    val orderId: String,
    val message: String,
    val status: Int,
    val coinDeducted: Boolean,
    val vipGranted: Boolean,
    val duplicate: Boolean
)
