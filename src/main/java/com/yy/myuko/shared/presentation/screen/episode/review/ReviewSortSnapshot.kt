package com.yy.myuko.shared.presentation.screen.episode.review

import com.yy.myuko.shared.domain.review.model.VideoReview

/** 某一排序下已加载完的列表页，切回该排序时先原样展示再刷新。 */
data class ReviewSortSnapshot(
    val reviews: List<VideoReview>,
    val pageIndex: Int,
    val hasMore: Boolean,
)
