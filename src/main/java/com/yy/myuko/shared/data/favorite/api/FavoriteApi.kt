/*
 * Sends the favorite semantic calls through the invoker with the session manager attached. The
 * list and status calls encode request models. Add, remove and batch delete build their JSON by
 * hand and return the raw JsonObject, which the repository uses only to tell success from failure.
 */
package com.yy.myuko.shared.data.favorite.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.favorite.model.FavoriteListApiData
import com.yy.myuko.shared.data.favorite.model.FavoriteListRequest
import com.yy.myuko.shared.data.favorite.model.FavoriteStatusApiData
import com.yy.myuko.shared.data.favorite.model.FavoriteStatusRequest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** 收藏 API：列表、批量状态、收藏 / 取消收藏、批量取消。需要登录。 */
class FavoriteApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * Page, page size and target type all come from the request model.
     */
    suspend fun getFavoriteList(request: FavoriteListRequest): Either<DomainError, FavoriteListApiData> =
        rdicInvoker.invokeSemantic(
            "favorite.list",
            getRdicParamsJson().encodeToString(FavoriteListRequest.serializer(), request),
            FavoriteListApiData.serializer(),
            authSessionManager,
        )

    /**
     * Checks several video ids in one request; the repository reads statusMap from the reply.
     */
    suspend fun getFavoriteStatus(request: FavoriteStatusRequest): Either<DomainError, FavoriteStatusApiData> =
        rdicInvoker.invokeSemantic(
            "favorite.status",
            getRdicParamsJson().encodeToString(FavoriteStatusRequest.serializer(), request),
            FavoriteStatusApiData.serializer(),
            authSessionManager,
        )

    /**
     * The favorite flag only picks the method name, favorite.add or favorite.remove, and both
     * receive the same body.
     */
    suspend fun setFavorite(targetId: String, targetType: Int, favorite: Boolean, favoriteId: String): Either<DomainError, JsonObject> =
        rdicInvoker.invokeSemantic(
            if (favorite) "favorite.add" else "favorite.remove",
            buildJsonObject {
                put("targetId", targetId)
                put("targetType", targetType)
                // The id field is sent only when a favoriteId is known, so an empty string sends
                // just targetId and targetType.
                if (favoriteId.isNotEmpty()) put("id", favoriteId)
            }.toString(),
            JsonObject.serializer(),
            authSessionManager,
        )

    suspend fun batchDelete(ids: List<String>, targetIds: List<String>): Either<DomainError, JsonObject> =
        rdicInvoker.invokeSemantic(
            "favorite.batchDelete",
            buildJsonObject {
                // Both arrays are sent in the given order, and empty lists produce empty arrays.
                putJsonArray("ids") { ids.forEach { add(it) } }
                putJsonArray("targetIds") { targetIds.forEach { add(it) } }
            }.toString(),
            JsonObject.serializer(),
            authSessionManager,
        )
}
