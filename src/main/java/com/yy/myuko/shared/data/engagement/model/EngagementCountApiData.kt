/*
 * Serializable wrapper that carries a list of per-video engagement count items.
 */
package com.yy.myuko.shared.data.engagement.model

import kotlinx.serialization.Serializable

@Serializable
data class EngagementCountApiData(
    val items: List<EngagementCountItem>,
)
