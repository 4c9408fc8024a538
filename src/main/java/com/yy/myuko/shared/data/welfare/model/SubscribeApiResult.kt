/*
 * Holds the outcome of a subscribe call: order id, status, and deduction, grant and duplicate
 * flags.
 */
package com.yy.myuko.shared.data.welfare.model

data class SubscribeApiResult(
  val orderId: String,
  val message: String,
  val status: Int,
  val coinDeducted: Boolean,
  val vipGranted: Boolean,
  val duplicate: Boolean,
)
