/*
 * Deletes a review by id through the repository and returns its result unchanged.
 */
package com.yy.myuko.shared.domain.review.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError

import com.yy.myuko.shared.domain.review.repository.ReviewRepository

class DeleteVideoReviewUseCase(private val repository: ReviewRepository) {
    suspend operator fun invoke(reviewId: String): Either<DomainError, Unit> =
        repository.deleteReview(reviewId)
}
