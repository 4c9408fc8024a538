/*
 * Five rating tiers whose score is twice their star count, e.g. Good is 4 stars and 8 points.
 */
package com.yy.myuko.shared.domain.review.model

/** 评分档（一星到五星）；score 为十分制分数，stars 为星数。 */
enum class ReviewRating(val score: Int, val label: String) {
    Poor(2, "很差"),
    Fair(4, "较差"),
    Average(6, "还行"),
    Good(8, "推荐"),
    Excellent(10, "力荐");

    /**
     * Derived from the entry's position, so reordering the entries changes it.
     */
    val stars: Int get() = ordinal + 1

    companion object {
        /** 未打分时的占位档。 */
        val UNRATED: ReviewRating = Average
    }
}
