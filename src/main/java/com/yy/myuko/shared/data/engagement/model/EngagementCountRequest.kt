/*
 * Serializable payload listing the video IDs whose engagement counts are being asked for.
 */
package com.yy.myuko.shared.data.engagement.model

import kotlinx.serialization.Serializable

@Serializable
data class EngagementCountRequest(
    val videoIds: List<String>,
)
