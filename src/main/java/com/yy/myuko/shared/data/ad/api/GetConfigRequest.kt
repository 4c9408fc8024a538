/*
 * Serializable config request: slotCode has no default, so every instance needs it.
 */
package com.yy.myuko.shared.data.ad.api

import kotlinx.serialization.Serializable

@Serializable
data class GetConfigRequest(
    val placementId: String? = null,
    val slotCode: String,
    val isVertical: Boolean = false,
)
