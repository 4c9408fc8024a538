/*
 * Serializable payload carrying one integer retryAfter value.
 */
package com.yy.myuko.api.response

import kotlinx.serialization.Serializable

@Serializable data class RetryAfterData(val retryAfter: Int)
