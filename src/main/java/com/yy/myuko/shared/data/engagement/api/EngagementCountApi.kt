/*
 * Queries like and favorite counts for a batch of videos through the semantic invoker. The single
 * method encodes the id list as an EngagementCountRequest and decodes the reply into
 * EngagementCountApiData.
 */
package com.yy.myuko.shared.data.engagement.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.engagement.model.EngagementCountApiData
import com.yy.myuko.shared.data.engagement.model.EngagementCountRequest

/** 视频点赞数 / 收藏数批量查询；未登录也可查。 */
class EngagementCountApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * Passes true as the last argument, as guide.list and feedback.types also do, while the other
     * calls in these files leave it out.
     */
    suspend fun fetchCounts(videoIds: List<String>): Either<DomainError, EngagementCountApiData> =
        rdicInvoker.invokeSemantic(
            "engagement.counts",
            getRdicParamsJson().encodeToString(EngagementCountRequest.serializer(), EngagementCountRequest(videoIds)),
            EngagementCountApiData.serializer(),
            authSessionManager,
            true,
        )
}
