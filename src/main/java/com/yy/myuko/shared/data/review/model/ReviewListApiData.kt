package com.yy.myuko.shared.data.review.model

import com.yy.myuko.business.base.data.PageInfoApi
import kotlinx.serialization.Serializable

/** One page of a video's reviews, with the user's own review apart. */
@Serializable
data class ReviewListApiData(
    val reviews: List<ReviewApiItem> = emptyList(),
    val myReview: ReviewApiItem? = null,
    val pageinfo: PageInfoApi = PageInfoApi(),
    val titleCapVersion: Int = 0,
)

/** Score summary, the user's own review and whether the review reward was granted. */
@Serializable
data class ReviewOverviewApiData(
    val summary: ReviewSummaryBriefApiData = ReviewSummaryBriefApiData(),
    val myReview: ReviewApiItem? = null,
    val rewardGranted: Boolean? = null,
    val titleCapVersion: Int = 0,
)

@Serializable
data class ReviewLikeApiData(
    val reviewId: String = "",
    val likeCount: Long = 0,
    val isLiked: Boolean = false,
)
