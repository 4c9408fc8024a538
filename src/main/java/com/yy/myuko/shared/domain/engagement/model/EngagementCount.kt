/*
 * Holds one video's like and favorite totals, keyed by its id.
 */
package com.yy.myuko.shared.domain.engagement.model

data class EngagementCount(
    val videoId: String,
    val likeCount: Long,
    val favoriteCount: Long,
)
