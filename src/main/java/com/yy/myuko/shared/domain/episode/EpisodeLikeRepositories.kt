package com.yy.myuko.shared.domain.episode

import arrow.core.Either
import com.yy.myuko.shared.domain.episode.error.LikeError
import com.yy.myuko.shared.domain.episode.model.EpisodeItemLikeStatus
import com.yy.myuko.shared.domain.episode.model.LikeStatus

/** Likes of a whole video. Implemented in the data layer. */
interface EpisodeLikeRepository {
    /** Flips the user's like and answers the new state. */
    suspend fun toggleLike(videoId: String): Either<LikeError, LikeStatus>

    suspend fun isLiked(videoId: String): Either<LikeError, Boolean>
}

/** Likes of single episodes. Implemented in the data layer. */
interface EpisodeItemLikeRepository {
    suspend fun toggleLike(videoId: String, episodeNum: Int, playerCode: String?): Either<LikeError, EpisodeItemLikeStatus>

    suspend fun isLiked(videoId: String, episodeNum: Int): Either<LikeError, Boolean>

    /** Like counts and the user's likes for every episode of [videoId]. */
    suspend fun getStatuses(videoId: String): Either<LikeError, List<EpisodeItemLikeStatus>>
}
