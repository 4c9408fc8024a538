/*
 * Aggregate review figures: an optional score, a rating count and a review count, all defaulting
 * empty.
 */
package com.yy.myuko.shared.domain.review.model

data class ReviewSummaryUpdate(
    val score: Double? = null,
    val ratingCount: Int = 0,
    val reviewCount: Int = 0,
)
