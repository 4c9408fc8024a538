/*
 * Implements ReviewRepository by calling ReviewApi and mapping each successful answer to domain
 * models; errors pass through unchanged as Left. Each review in an answer is mapped with that
 * answer's titleCapVersion.
 */
package com.yy.myuko.shared.data.review.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.review.api.ReviewApi
import com.yy.myuko.shared.data.review.model.toDomain
import com.yy.myuko.shared.data.report.model.toDomain
import com.yy.myuko.shared.data.review.model.ReviewReportRequest
import com.yy.myuko.shared.domain.report.ContentReportResult
import com.yy.myuko.shared.domain.review.model.ReviewLikeResult
import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.domain.review.model.ReviewSortType
import com.yy.myuko.shared.domain.review.model.ReviewSummary
import com.yy.myuko.shared.domain.review.model.VideoReviewOverview
import com.yy.myuko.shared.domain.review.model.VideoReviewPage
import com.yy.myuko.shared.domain.review.model.ReviewSubmission
import com.yy.myuko.shared.domain.review.repository.ReviewRepository

/** [ReviewRepository] 的实现；[cacheOwnerKey] 给出当前账号的缓存归属键（未登录为 null）。 */
class ReviewRepositoryImpl(
    private val api: ReviewApi,
    private val cacheOwnerKey: () -> String?,
) : ReviewRepository {
    /**
     * The rating goes out as its numeric score.
     */
    override suspend fun submitReview(videoId: String, rating: ReviewRating, content: String): Either<DomainError, ReviewSubmission> =
        api.submit(videoId, rating.score, content).map { data ->
            ReviewSubmission(
                review = data.review.toDomain(data.titleCapVersion),
                summary = data.summary.toDomain(),
            )
        }

    /**
     * The score and rating count form the summary, while reviewCount sits beside it rather than
     * inside it.
     */
    override suspend fun getOverview(videoId: String): Either<DomainError, VideoReviewOverview> =
        api.overview(videoId).map { data ->
            VideoReviewOverview(
                summary = ReviewSummary(score = data.summary.score, ratingCount = data.summary.ratingCount),
                reviewCount = data.summary.reviewCount,
                myReview = data.myReview?.toDomain(data.titleCapVersion),
                rewardGranted = data.rewardGranted,
            )
        }

    /**
     * hasMore compares the requested page index with the server's page count. Index 2 of 3 pages
     * gives true, index 3 gives false, and index 1 with a page count of 0 gives false.
     */
    override suspend fun getReviews(videoId: String, pageIndex: Int, pageSize: Int, sortType: ReviewSortType): Either<DomainError, VideoReviewPage> =
        api.list(videoId, pageIndex, pageSize, sortType.apiValue).map { data ->
            VideoReviewPage(
                reviews = data.reviews.map { it.toDomain(data.titleCapVersion) },
                myReview = data.myReview?.toDomain(data.titleCapVersion),
                pageIndex = pageIndex,
                hasMore = pageIndex < data.pageinfo.pages,
                total = data.pageinfo.total,
            )
        }

    /**
     * The answer body is dropped; only success or failure reaches the caller.
     */
    override suspend fun deleteReview(reviewId: String): Either<DomainError, Unit> = api.delete(reviewId).map { }

    override suspend fun likeReview(reviewId: String, like: Boolean): Either<DomainError, ReviewLikeResult> =
        api.like(reviewId, like).map { ReviewLikeResult(it.reviewId.ifBlank { reviewId }, it.likeCount, it.isLiked) }

    override suspend fun reportReview(reviewId: String, reasonType: String, reasonDetail: String, blockAuthor: Boolean?): Either<DomainError, ContentReportResult> =
        api.report(ReviewReportRequest(reviewId = reviewId, reasonType = reasonType, reasonDetail = reasonDetail, blockAuthor = blockAuthor))
            .map { it.toDomain() }
}
