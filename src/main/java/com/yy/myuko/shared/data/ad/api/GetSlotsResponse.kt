/*
 * Serializable slot list response; a missing slots field decodes as an empty list.
 */
package com.yy.myuko.shared.data.ad.api

import kotlinx.serialization.Serializable

@Serializable
data class GetSlotsResponse(
    val slots: List<AdSlotApiItem> = emptyList(),
)
