package com.yy.myuko.shared.data.interaction.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.interaction.model.InteractionLikedStatusRequest
import com.yy.myuko.shared.data.interaction.model.InteractionLikedStatusResponse
import com.yy.myuko.shared.data.interaction.model.InteractionOperateRequest
import kotlinx.serialization.json.JsonObject

/**
 * 互动 API：点赞等操作、批量查询点赞状态。
 */
class InteractionApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /** 对 [targetId] 执行一次互动操作（[actionType]：点赞 / 取消点赞 ...）。 */
    suspend fun operate(targetId: String, targetType: Int, actionType: Int): Either<DomainError, JsonObject> =
        rdicInvoker.invokeSemantic(
            "interaction.operate",
            getRdicParamsJson().encodeToString(
                InteractionOperateRequest.serializer(),
                InteractionOperateRequest(targetId, targetType, actionType),
            ),
            JsonObject.serializer(),
            authSessionManager,
        )

    /** 批量查询点赞状态：targetId → 是否已点赞。 */
    suspend fun likedStatus(targetIds: List<String>, targetType: Int): Either<DomainError, InteractionLikedStatusResponse> =
        rdicInvoker.invokeSemantic(
            "interaction.likedStatus",
            getRdicParamsJson().encodeToString(
                InteractionLikedStatusRequest.serializer(),
                InteractionLikedStatusRequest(targetIds, targetType),
            ),
            InteractionLikedStatusResponse.serializer(),
            authSessionManager,
        )
}
