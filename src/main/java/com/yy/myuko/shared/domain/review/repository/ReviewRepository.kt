package com.yy.myuko.shared.domain.review.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.domain.review.model.ReviewSubmission

/** 影评。实现在 data 层。 */
interface ReviewRepository {
    suspend fun submitReview(videoId: String, rating: ReviewRating, content: String): Either<DomainError, ReviewSubmission>
}
