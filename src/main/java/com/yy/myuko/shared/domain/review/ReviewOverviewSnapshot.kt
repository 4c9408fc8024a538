/*
 * Bundles a review summary, review count, optional own review, rating flag and nullable reward
 * flag, all defaulting to empty.
 */
package com.yy.myuko.shared.domain.review

import com.yy.myuko.shared.domain.review.model.ReviewSummary
import com.yy.myuko.shared.domain.review.model.VideoReview

data class ReviewOverviewSnapshot(
    val summary: ReviewSummary = ReviewSummary(),
    val reviewCount: Int = 0,
    val myReview: VideoReview? = null,
    val hasRated: Boolean = false,
    val rewardGranted: Boolean? = null,
)
