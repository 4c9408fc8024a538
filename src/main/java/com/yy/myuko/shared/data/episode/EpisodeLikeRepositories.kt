/*
 * Maps like operations on whole videos and on single episodes into domain results, converting
 * every DomainError through one shared mapper. The video repository reads the current state first
 * and then sends the opposite operation, so a toggle costs two requests. The episode repository
 * lets the server toggle in one call and marks whether the liked flag was really sent.
 */
package com.yy.myuko.shared.data.episode

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.shared.data.episode.api.EpisodeItemLikeApi
import com.yy.myuko.shared.data.episode.model.EpisodeItemLikeRequest
import com.yy.myuko.shared.data.episode.model.EpisodeLikedStatusRequest
import com.yy.myuko.shared.data.interaction.api.InteractionApi
import com.yy.myuko.shared.domain.episode.EpisodeItemLikeRepository
import com.yy.myuko.shared.domain.episode.EpisodeLikeRepository
import com.yy.myuko.shared.domain.episode.error.LikeError
import com.yy.myuko.shared.domain.episode.model.EpisodeItemLikeStatus
import com.yy.myuko.shared.domain.episode.model.LikeStatus
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Signed-out calls become [LikeError.UserNotLoggedIn]; a write that timed out may still have landed. */
private fun DomainError.toLikeError(write: Boolean): LikeError = when (this) {
    // Only Unauthorized maps to the not-logged-in case. Every other error becomes Generic, and
    // resultUncertain is true only when a write ends in Timeout; a timed-out read stays certain.
    DomainError.Network.Unauthorized -> LikeError.UserNotLoggedIn
    else -> LikeError.Generic(toGenericError(), resultUncertain = write && this is DomainError.Network.Timeout)
}

/** Whole-video likes through [InteractionApi] (target type 1). */
class EpisodeLikeRepositoryImpl(private val interactionApi: InteractionApi) : EpisodeLikeRepository {
    override suspend fun toggleLike(videoId: String): Either<LikeError, LikeStatus> {
        // A failed status read returns its LikeError at once, so no write is sent while the
        // current state is unknown.
        val liked = isLiked(videoId).fold({ return Either.Left(it) }, { it })
        // Sends operation 2 when already liked and 1 otherwise. A reply without liked is taken as
        // the flip having happened (!liked), and a missing likeCount becomes 0.
        return interactionApi.operate(videoId, VIDEO_TARGET_TYPE, if (liked) 2 else 1)
            .map { body ->
                LikeStatus(
                    isLiked = body["liked"]?.jsonPrimitive?.booleanOrNull ?: !liked,
                    likeCount = body["likeCount"]?.jsonPrimitive?.longOrNull ?: 0L,
                )
            }
            .mapLeft { it.toLikeError(write = true) }
    }

    /**
     * Asks for a one-item batch and treats an id absent from statusMap as not liked.
     */
    override suspend fun isLiked(videoId: String): Either<LikeError, Boolean> =
        interactionApi.likedStatus(listOf(videoId), VIDEO_TARGET_TYPE)
            .map { it.statusMap[videoId] == true }
            .mapLeft { it.toLikeError(write = false) }

    private companion object {
        const val VIDEO_TARGET_TYPE = 1
    }
}

/** Likes of single episodes through [EpisodeItemLikeApi]. */
class EpisodeItemLikeRepositoryImpl(private val api: EpisodeItemLikeApi) : EpisodeItemLikeRepository {
    /**
     * A null isLiked from the server gives isLiked false with isLikedKnown false, so it stays
     * distinguishable from an explicit false.
     */
    override suspend fun toggleLike(videoId: String, episodeNum: Int, playerCode: String?): Either<LikeError, EpisodeItemLikeStatus> =
        api.toggle(EpisodeItemLikeRequest(videoId, episodeNum, playerCode))
            .map { EpisodeItemLikeStatus(episodeNum, it.isLiked == true, it.likeCount, isLikedKnown = it.isLiked != null) }
            .mapLeft { it.toLikeError(write = true) }

    override suspend fun isLiked(videoId: String, episodeNum: Int): Either<LikeError, Boolean> =
        api.likedStatus(EpisodeLikedStatusRequest(videoId, episodeNum))
            .map { it.isLiked }
            .mapLeft { it.toLikeError(write = false) }

    /**
     * Applies the same per-item mapping as toggleLike and keeps the server's item order.
     */
    override suspend fun getStatuses(videoId: String): Either<LikeError, List<EpisodeItemLikeStatus>> =
        api.statuses(videoId)
            .map { data ->
                data.items.map { EpisodeItemLikeStatus(it.episodeNum, it.isLiked == true, it.likeCount, isLikedKnown = it.isLiked != null) }
            }
            .mapLeft { it.toLikeError(write = false) }
}
