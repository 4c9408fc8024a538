/*
 * Loads a video's review overview straight from the repository, leaving any DomainError as it is
 * instead of mapping it.
 */
package com.yy.myuko.shared.domain.review.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.review.model.VideoReviewOverview
import com.yy.myuko.shared.domain.review.repository.ReviewRepository

class GetVideoReviewOverviewUseCase(private val repository: ReviewRepository) {
    suspend operator fun invoke(videoId: String): Either<DomainError, VideoReviewOverview> =
        repository.getOverview(videoId)
}
