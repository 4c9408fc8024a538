/*
 * Pairs a video's like and favorite totals with the viewer's own flags; by default the counts are
 * public and both statuses are known.
 */
package com.yy.myuko.shared.domain.engagement.model

data class VideoEngagement(
    val videoId: String,
    val likeCount: Long,
    val favoriteCount: Long,
    val isLiked: Boolean = false,
    val isFavorited: Boolean = false,
    val hasPublicCounts: Boolean = true,
    val likeStatusKnown: Boolean = true,
    val favoriteStatusKnown: Boolean = true,
)
