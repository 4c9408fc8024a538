/*
 * Serializable record of one video's like and favorite totals, held as Long.
 */
package com.yy.myuko.shared.data.engagement.model

import kotlinx.serialization.Serializable

@Serializable
data class EngagementCountItem(
    val videoId: String,
    val likeCount: Long,
    val favoriteCount: Long,
)
