/*
 * Loads one page of a video's reviews, passing every argument to the repository.
 */
package com.yy.myuko.shared.domain.review.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.review.model.VideoReviewPage
import com.yy.myuko.shared.domain.review.model.ReviewSortType
import com.yy.myuko.shared.domain.review.repository.ReviewRepository

class GetVideoReviewsUseCase(private val repository: ReviewRepository) {
    /**
     * The defaults give the first 20 reviews sorted by Hot; pass ReviewSortType.Latest for the
     * newest first.
     */
    suspend operator fun invoke(videoId: String, pageIndex: Int = 1, pageSize: Int = 20, sortType: ReviewSortType = ReviewSortType.Hot): Either<DomainError, VideoReviewPage> =
        repository.getReviews(videoId, pageIndex, pageSize, sortType)
}
