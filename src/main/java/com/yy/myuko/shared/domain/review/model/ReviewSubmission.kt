/*
 * Pairs a VideoReview with a ReviewSummaryUpdate of score and counts.
 */
package com.yy.myuko.shared.domain.review.model

data class ReviewSubmission(
    val review: VideoReview,
    val summary: ReviewSummaryUpdate,
)
