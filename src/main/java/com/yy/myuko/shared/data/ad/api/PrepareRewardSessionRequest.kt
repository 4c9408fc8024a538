/*
 * Serializable reward session request whose fields are all optional, defaulting to null or false.
 */
package com.yy.myuko.shared.data.ad.api

import kotlinx.serialization.Serializable

@Serializable
data class PrepareRewardSessionRequest(
    val taskCode: String? = null,
    val slotCode: String? = null,
    val isVertical: Boolean = false,
)
