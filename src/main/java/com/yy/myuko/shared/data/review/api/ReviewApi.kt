/*
 * Wraps the review endpoints, one method per operation, each building a small JSON body and
 * decoding the answer with a fixed serializer. The read calls overview and list pass true as an
 * extra last argument, which submit, delete, like and report leave out.
 */
package com.yy.myuko.shared.data.review.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.shared.data.report.model.ContentReportApiData
import com.yy.myuko.shared.data.review.model.ReviewLikeApiData
import com.yy.myuko.shared.data.review.model.ReviewListApiData
import com.yy.myuko.shared.data.review.model.ReviewOverviewApiData
import com.yy.myuko.shared.data.review.model.ReviewReportRequest
import com.yy.myuko.shared.data.review.model.ReviewSubmitApiData
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 影评 API：提交评分与评价需要登录；概览与列表游客也可读。 */
class ReviewApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    suspend fun submit(videoId: String, score: Int, content: String): Either<DomainError, ReviewSubmitApiData> =
        rdicInvoker.invokeSemantic(
            "review.submit",
            buildJsonObject {
                put("videoId", videoId)
                // The score goes out under the key rating; ReviewRepositoryImpl passes the
                // ReviewRating score here.
                put("rating", score)
                put("content", content)
            }.toString(),
            ReviewSubmitApiData.serializer(),
            authSessionManager,
        )

    /**
     * Only the video id is sent. The answer holds the summary, the user's own review and the
     * reward flag.
     */
    suspend fun overview(videoId: String): Either<DomainError, ReviewOverviewApiData> =
        rdicInvoker.invokeSemantic(
            "review.overview",
            buildJsonObject { put("videoId", videoId) }.toString(),
            ReviewOverviewApiData.serializer(),
            authSessionManager,
            true,
        )

    suspend fun list(videoId: String, pageIndex: Int, pageSize: Int, sortBy: String): Either<DomainError, ReviewListApiData> =
        rdicInvoker.invokeSemantic(
            "review.list",
            buildJsonObject {
                put("videoId", videoId)
                put("pageIndex", pageIndex)
                put("pageSize", pageSize)
                // sortBy is sent as given, blank included; unlike SearchApi, no key is dropped
                // here.
                put("sortBy", sortBy)
            }.toString(),
            ReviewListApiData.serializer(),
            authSessionManager,
            true,
        )

    /**
     * The answer is decoded as a raw JsonObject and not read further; ReviewRepositoryImpl maps it
     * to Unit.
     */
    suspend fun delete(reviewId: String): Either<DomainError, JsonObject> =
        rdicInvoker.invokeSemantic(
            "review.delete",
            buildJsonObject { put("reviewId", reviewId) }.toString(),
            JsonObject.serializer(),
            authSessionManager,
        )

    suspend fun like(reviewId: String, like: Boolean): Either<DomainError, ReviewLikeApiData> =
        rdicInvoker.invokeSemantic(
            "review.like",
            buildJsonObject {
                put("reviewId", reviewId)
                // Sent as a JSON boolean, not as a string.
                put("like", like)
            }.toString(),
            ReviewLikeApiData.serializer(),
            authSessionManager,
        )

    suspend fun report(request: ReviewReportRequest): Either<DomainError, ContentReportApiData> =
        rdicInvoker.invokeSemantic(
            "review.report",
            getRdicParamsJson().encodeToString(ReviewReportRequest.serializer(), request),
            ContentReportApiData.serializer(),
            authSessionManager,
        )
}
