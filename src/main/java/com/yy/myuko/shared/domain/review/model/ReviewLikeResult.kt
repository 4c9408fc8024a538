/*
 * Holds a review's like count and whether it is liked, keyed by review id.
 */
package com.yy.myuko.shared.domain.review.model

data class ReviewLikeResult(
    val reviewId: String,
    val likeCount: Long,
    val isLiked: Boolean,
)
