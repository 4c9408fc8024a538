/*
 * Bundles a rating summary, review count, optional own review and nullable reward flag, all
 * defaulted.
 */
package com.yy.myuko.shared.domain.review.model

data class VideoReviewOverview(
    val summary: ReviewSummary = ReviewSummary(),
    val reviewCount: Int = 0,
    val myReview: VideoReview? = null,
    val rewardGranted: Boolean? = null,
)
