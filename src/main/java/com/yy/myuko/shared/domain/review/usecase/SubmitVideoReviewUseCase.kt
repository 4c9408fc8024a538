/*
 * Validates a video review and then submits it through the repository, returning either a typed
 * submission error or the submission. The checks run in order inside an either block, so a missing
 * rating is reported before over-long content, and a failed check returns before any repository
 * call. Repository failures are mapped first to a generic error and then to a review-specific one.
 */
package com.yy.myuko.shared.domain.review.usecase

import arrow.core.Either
import arrow.core.raise.either
import arrow.core.raise.ensure
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.mapLeftGenericError
import com.yy.myuko.shared.domain.review.error.ReviewSubmitError
import com.yy.myuko.shared.domain.review.error.toReviewSubmitError
import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.domain.review.model.ReviewSubmission
import com.yy.myuko.shared.domain.review.repository.ReviewRepository

class SubmitVideoReviewUseCase(
    private val repository: ReviewRepository,
) {
    suspend operator fun invoke(
        videoId: String,
        rating: ReviewRating?,
        content: String,
    ): Either<ReviewSubmitError, ReviewSubmission> = either {
        // ensure also smart-casts rating to non-null for the repository call below.
        ensure(rating != null) { ReviewSubmitError.MissingRating }
        // Length counts UTF-16 chars, so 200 characters pass and 201 fail; empty content is
        // allowed.
        ensure(content.length <= 200) {
            ReviewSubmitError.ContentTooLong(maxLength = 200)
        }

        repository.submitReview(videoId = videoId, rating = rating, content = content)
            .mapLeftGenericError()
            .mapLeft(GenericError::toReviewSubmitError)
            .bind()
    }
}
