package com.yy.myuko.shared.data.review.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.review.api.ReviewApi
import com.yy.myuko.shared.data.review.model.toDomain
import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.domain.review.model.ReviewSubmission
import com.yy.myuko.shared.domain.review.repository.ReviewRepository

/** [ReviewRepository] 的实现；[cacheOwnerKey] 给出当前账号的缓存归属键（未登录为 null）。 */
class ReviewRepositoryImpl(
    private val api: ReviewApi,
    private val cacheOwnerKey: () -> String?,
) : ReviewRepository {
    override suspend fun submitReview(videoId: String, rating: ReviewRating, content: String): Either<DomainError, ReviewSubmission> =
        api.submit(videoId, rating.score, content).map { data ->
            ReviewSubmission(
                review = data.review.toDomain(data.titleCapVersion),
                summary = data.summary.toDomain(),
            )
        }
}
