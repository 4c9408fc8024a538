/*
 * Declares the review operations the use cases call: submit, overview, paged list, delete, like
 * and report, each returning a DomainError on failure.
 */
package com.yy.myuko.shared.domain.review.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.report.ContentReportResult
import com.yy.myuko.shared.domain.review.model.ReviewLikeResult
import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.domain.review.model.ReviewSortType
import com.yy.myuko.shared.domain.review.model.ReviewSubmission
import com.yy.myuko.shared.domain.review.model.VideoReviewOverview
import com.yy.myuko.shared.domain.review.model.VideoReviewPage

/** 影评。实现在 data 层。 */
interface ReviewRepository {
    suspend fun submitReview(videoId: String, rating: ReviewRating, content: String): Either<DomainError, ReviewSubmission>

    suspend fun getOverview(videoId: String): Either<DomainError, VideoReviewOverview>

    /**
     * GetVideoReviewsUseCase defaults these to page 1, 20 per page, sorted by Hot.
     */
    suspend fun getReviews(videoId: String, pageIndex: Int, pageSize: Int, sortType: ReviewSortType): Either<DomainError, VideoReviewPage>

    suspend fun deleteReview(reviewId: String): Either<DomainError, Unit>

    /** Sets the like of [reviewId] to [like]. */
    suspend fun likeReview(reviewId: String, like: Boolean): Either<DomainError, ReviewLikeResult>

    /**
     * blockAuthor is nullable; ReportVideoReviewUseCase passes null unless its caller sets a
     * value, and reasonDetail defaults to empty there.
     */
    suspend fun reportReview(reviewId: String, reasonType: String, reasonDetail: String, blockAuthor: Boolean?): Either<DomainError, ContentReportResult>
}
