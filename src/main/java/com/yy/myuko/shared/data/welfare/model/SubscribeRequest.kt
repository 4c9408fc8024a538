/*
 * Request body for subscribing to a plan, carrying a payment method and an optional idempotency
 * key.
 */
package com.yy.myuko.shared.data.welfare.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SubscribeRequest(
  private val planId: String,
  private val payMethod: Int,
  // Omitted from the encoded output when it is null
  @EncodeDefault(EncodeDefault.Mode.NEVER)
  private val idempotencyKey: String? = null,
)
