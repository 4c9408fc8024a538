/*
 * Builds the detail-page engagement for one video. Counts come from the count repository, and only
 * a failure there fails the result. The user's like and favorite are read afterwards, and each one
 * becomes unknown on its own failure.
 */
package com.yy.myuko.shared.domain.engagement.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.engagement.EngagementCountRepository
import com.yy.myuko.shared.domain.engagement.error.EngagementError
import com.yy.myuko.shared.domain.engagement.model.VideoEngagement
import com.yy.myuko.shared.domain.episode.EpisodeLikeRepository
import com.yy.myuko.shared.domain.favorite.FavoriteLocalCache
import com.yy.myuko.shared.domain.favorite.FavoriteRepository

/**
 * The detail page's counts of one video, with the user's own like and favorite when logged in.
 * A status that cannot be read stays unknown instead of failing the counts.
 */
class GetVideoDetailEngagementUseCase(
    private val counts: EngagementCountRepository,
    private val likes: EpisodeLikeRepository,
    private val favorites: FavoriteRepository,
    private val authRepository: AuthRepository,
    private val favoriteLocalCache: FavoriteLocalCache?,
) {
    suspend operator fun invoke(videoId: String): Either<EngagementError, VideoEngagement> =
        counts.getCounts(listOf(videoId)).map { list ->
            val count = list.firstOrNull { it.videoId == videoId }
            // A response with no entry for this video still succeeds: both counts become 0 and
            // hasPublicCounts is false.
            val base = VideoEngagement(
                videoId = videoId,
                likeCount = count?.likeCount ?: 0L,
                favoriteCount = count?.favoriteCount ?: 0L,
                hasPublicCounts = count != null,
            )
            // Login state is read from its current value; a guest gets both statuses unknown and
            // no further calls are made.
            if (authRepository.loginState.value !is LoginState.LoggedIn) {
                base.copy(likeStatusKnown = false, favoriteStatusKnown = false)
            } else {
                // A failed like lookup leaves liked null, which means unknown rather than false.
                val liked = likes.isLiked(videoId).getOrNull()
                // The local favorite cache wins when it holds the video. Otherwise the remote
                // status map is asked, and a failure or a missing key also reads as unknown.
                val favorited = favoriteLocalCache?.get(videoId)?.isFavorited
                    ?: favorites.getFavoriteStatus(listOf(videoId)).getOrNull()?.get(videoId)
                base.copy(
                    isLiked = liked == true,
                    likeStatusKnown = liked != null,
                    isFavorited = favorited == true,
                    favoriteStatusKnown = favorited != null,
                )
            }
        }
}
