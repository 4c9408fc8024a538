/*
 * Wraps three semantic calls for per-episode likes: toggling, reading one episode's state, and
 * listing every episode of a video. Request bodies are encoded from request models with the shared
 * params Json, except in statuses, which builds a one-field object by hand. Replies decode into
 * the matching response types.
 */
package com.yy.myuko.shared.data.episode.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.episode.model.EpisodeItemLikeRequest
import com.yy.myuko.shared.data.episode.model.EpisodeItemLikeStatusResponseData
import com.yy.myuko.shared.data.episode.model.EpisodeItemLikeStatusesResponseData
import com.yy.myuko.shared.data.episode.model.EpisodeLikedStatusRequest
import com.yy.myuko.shared.data.episode.model.EpisodeLikedStatusResponseData
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 单集点赞 API：切换点赞、查询点赞状态、整部剧各集的点赞数。 */
class EpisodeItemLikeApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * Sends the request as is. The repository reads a null isLiked in this reply as unknown rather
     * than as not liked.
     */
    suspend fun toggle(request: EpisodeItemLikeRequest): Either<DomainError, EpisodeItemLikeStatusResponseData> =
        rdicInvoker.invokeSemantic(
            "episode.like",
            getRdicParamsJson().encodeToString(EpisodeItemLikeRequest.serializer(), request),
            EpisodeItemLikeStatusResponseData.serializer(),
            authSessionManager,
        )

    /**
     * Returns one episode's state for the given video and episode number.
     */
    suspend fun likedStatus(request: EpisodeLikedStatusRequest): Either<DomainError, EpisodeLikedStatusResponseData> =
        rdicInvoker.invokeSemantic(
            "episode.likedStatus",
            getRdicParamsJson().encodeToString(EpisodeLikedStatusRequest.serializer(), request),
            EpisodeLikedStatusResponseData.serializer(),
            authSessionManager,
        )

    /**
     * The body is {"videoId": ...} only, with no paging fields, so one reply carries the whole
     * list the repository maps.
     */
    suspend fun statuses(videoId: String): Either<DomainError, EpisodeItemLikeStatusesResponseData> =
        rdicInvoker.invokeSemantic(
            "episode.likeStatuses",
            buildJsonObject { put("videoId", videoId) }.toString(),
            EpisodeItemLikeStatusesResponseData.serializer(),
            authSessionManager,
        )
}
