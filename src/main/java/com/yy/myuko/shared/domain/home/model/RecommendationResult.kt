package com.yy.myuko.shared.domain.home.model

import com.yy.myuko.business.base.domain.PageInfo

/**
 * Recommendation result with pagination info
 */
data class RecommendationResult(
    val title: String,
    val videos: List<HomeVideo>,
    val hasMore: Boolean,
    val pageInfo: PageInfo
)
