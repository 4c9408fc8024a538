/*
 * Passes like through as the wanted state and returns the repository's ReviewLikeResult or error
 * unchanged.
 */
package com.yy.myuko.shared.domain.review.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.review.model.ReviewLikeResult
import com.yy.myuko.shared.domain.review.repository.ReviewRepository

class LikeVideoReviewUseCase(private val repository: ReviewRepository) {
    suspend operator fun invoke(reviewId: String, like: Boolean): Either<DomainError, ReviewLikeResult> =
        repository.likeReview(reviewId, like)
}
