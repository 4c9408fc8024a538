/*
 * Aggregate rating data, where starCount halves score, rounds it and clamps it to the number of
 * ReviewRating entries.
 */
package com.yy.myuko.shared.domain.review.model

import kotlin.math.roundToInt

data class ReviewSummary(
    val score: Double? = null,
    val ratingCount: Int = 0,
    val distribution: Map<ReviewRating, Float> = emptyMap(),
) {
    /**
     * Example: a score of 7.0 gives 3.5, which rounds to 4; a null score gives 0.
     */
    val starCount: Int
        get() = ((score ?: 0.0) / 2.0)
            .roundToInt()
            .coerceIn(0, ReviewRating.entries.size)
}
