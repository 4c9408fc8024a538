package com.yy.myuko.shared.data.review.model

import kotlinx.serialization.Serializable

/**
 * 리뷰 작성 응답 data — 리뷰 + 요약 + titleCapVersion
 */
@Serializable
data class ReviewSubmitApiData(
    val review: ReviewApiItem = ReviewApiItem(),
    val summary: ReviewSummaryBriefApiData = ReviewSummaryBriefApiData(),
    val titleCapVersion: Int = 0,
)
