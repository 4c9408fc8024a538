/*
 * Reports a review with a reason type, an optional detail and an optional block flag.
 */
package com.yy.myuko.shared.domain.review.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.report.ContentReportResult
import com.yy.myuko.shared.domain.review.repository.ReviewRepository

class ReportVideoReviewUseCase(private val repository: ReviewRepository) {
    /**
     * The defaults send an empty detail and a null blockAuthor to the repository.
     */
    suspend operator fun invoke(reviewId: String, reasonType: String, reasonDetail: String = "", blockAuthor: Boolean? = null): Either<DomainError, ContentReportResult> =
        repository.reportReview(reviewId, reasonType, reasonDetail, blockAuthor)
}
