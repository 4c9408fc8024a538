/*
 * Serializable record pairing a key with a plan id and creation time.
 */
package com.yy.myuko.shared.domain.welfare

import kotlinx.serialization.Serializable

@Serializable
data class PendingExchange(val key: String, val planId: String, val createdAtMs: Long)
