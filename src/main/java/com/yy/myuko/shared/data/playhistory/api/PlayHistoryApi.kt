/*
 * Wraps four remote play-history operations as named semantic calls through invokeSemantic. Each
 * request object is encoded to a JSON string with the shared RDIC params Json. The reply is
 * decoded with the serializer passed alongside, and authSessionManager goes along with every call.
 * Every result is an Either whose left side is a DomainError. Both dependencies are nullable and
 * default to null.
 */
package com.yy.myuko.shared.data.playhistory.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryApiResponseData
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryBatchDeleteRequest
import com.yy.myuko.shared.data.playhistory.model.PlayHistoryListRequest
import com.yy.myuko.shared.data.playhistory.model.PlayHistorySyncRequest
import kotlinx.serialization.json.JsonObject

/** 播放历史 API：云端列表、上报一条进度、批量删除、清空。需要登录。 */
class PlayHistoryApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * Only the list call has a typed reply, PlayHistoryApiResponseData. The other three calls
     * decode their reply as a bare JsonObject.
     */
    suspend fun getPlayHistory(request: PlayHistoryListRequest): Either<DomainError, PlayHistoryApiResponseData> =
        semanticInvoker.invokeSemantic(
            "history.list",
            getRdicParamsJson().encodeToString(PlayHistoryListRequest.serializer(), request),
            PlayHistoryApiResponseData.serializer(),
            authSessionManager,
        )

    /**
     * Reports one entry built as a PlayHistorySyncRequest. The reply is kept unmodelled as a
     * JsonObject.
     */
    suspend fun syncPlayHistory(request: PlayHistorySyncRequest): Either<DomainError, JsonObject> =
        semanticInvoker.invokeSemantic(
            "history.sync",
            getRdicParamsJson().encodeToString(PlayHistorySyncRequest.serializer(), request),
            JsonObject.serializer(),
            authSessionManager,
        )

    /**
     * Deletes the entries named in the request in one call. The reply is decoded only as a
     * JsonObject.
     */
    suspend fun batchDelete(request: PlayHistoryBatchDeleteRequest): Either<DomainError, JsonObject> =
        semanticInvoker.invokeSemantic(
            "history.delete",
            getRdicParamsJson().encodeToString(PlayHistoryBatchDeleteRequest.serializer(), request),
            JsonObject.serializer(),
            authSessionManager,
        )

    /**
     * Takes no request type and sends the literal "{}" as its params.
     */
    suspend fun clearAll(): Either<DomainError, JsonObject> =
        semanticInvoker.invokeSemantic("history.clear", "{}", JsonObject.serializer(), authSessionManager)
}
