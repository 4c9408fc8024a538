/*
 * Holds one page of reviews plus an optional own review; pageIndex defaults to 1.
 */
package com.yy.myuko.shared.domain.review.model

data class VideoReviewPage(
    val reviews: List<VideoReview> = emptyList(),
    val myReview: VideoReview? = null,
    val pageIndex: Int = 1,
    val hasMore: Boolean = false,
    val total: Int = 0,
)
