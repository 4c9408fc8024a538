package com.yy.myuko.shared.data.review.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.review.model.ReviewSubmitApiData
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 影评 API：提交评分与评价。需要登录。 */
class ReviewApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    suspend fun submit(videoId: String, score: Int, content: String): Either<DomainError, ReviewSubmitApiData> =
        rdicInvoker.invokeSemantic(
            "review.submit",
            buildJsonObject {
                put("videoId", videoId)
                put("rating", score)
                put("content", content)
            }.toString(),
            ReviewSubmitApiData.serializer(),
            authSessionManager,
        )
}
