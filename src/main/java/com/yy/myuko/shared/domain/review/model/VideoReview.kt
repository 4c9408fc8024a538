/*
 * Holds one review of a video, with author display data, rating, text, creation time in
 * milliseconds and like state; the trailing title, membership and level fields have defaults, so
 * callers may omit them.
 */
package com.yy.myuko.shared.domain.review.model

import com.yy.myuko.shared.domain.user.model.UserTitle

data class VideoReview(
    val id: String,
    val videoId: String,
    val authorId: String,
    val authorName: String,
    val avatarUrl: String,
    val badgeText: String?,
    val rating: ReviewRating,
    val content: String,
    val createdAtMillis: Long,
    val likeCount: Long,
    val isLiked: Boolean,
    val isOwn: Boolean,
    val titles: List<UserTitle> = emptyList(),
    val isMember: Boolean = false,
    val levelId: String? = null,
    val titleCapVersion: Int = 0,
)
