/*
 * Use cases over the two like repositories. Whole-video toggles also invalidate the video's cached
 * engagement counts. Single-episode toggles touch no cache. Per-episode statuses hide the user's
 * own likes when nobody is logged in.
 */
package com.yy.myuko.shared.domain.episode.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.engagement.EngagementCountRepository
import com.yy.myuko.shared.domain.episode.EpisodeItemLikeRepository
import com.yy.myuko.shared.domain.episode.EpisodeLikeRepository
import com.yy.myuko.shared.domain.episode.error.LikeError
import com.yy.myuko.shared.domain.episode.model.EpisodeItemLikeStatus
import com.yy.myuko.shared.domain.episode.model.LikeStatus

/** Likes or unlikes a video; a change drops the video's cached engagement counts. */
class ToggleLikeUseCase(
    private val repository: EpisodeLikeRepository,
    private val engagementCounts: EngagementCountRepository?,
) {
    /**
     * Counts are invalidated only on Right, so a failed toggle leaves the cache as it was; a null
     * count repository skips invalidation.
     */
    suspend operator fun invoke(videoId: String): Either<LikeError, LikeStatus> =
        repository.toggleLike(videoId).onRight { engagementCounts?.invalidate(videoId) }

    suspend fun isLiked(videoId: String): Either<LikeError, Boolean> = repository.isLiked(videoId)
}

/** Likes or unlikes one episode. */
class ToggleEpisodeItemLikeUseCase(private val repository: EpisodeItemLikeRepository) {
    suspend operator fun invoke(videoId: String, episodeNum: Int, playerCode: String?): Either<LikeError, EpisodeItemLikeStatus> =
        repository.toggleLike(videoId, episodeNum, playerCode)

    suspend fun isLiked(videoId: String, episodeNum: Int): Either<LikeError, Boolean> =
        repository.isLiked(videoId, episodeNum)
}

/** The episodes' like counts; without a login the user's own likes are not known. */
class GetEpisodeItemEngagementUseCase(
    private val repository: EpisodeItemLikeRepository,
    private val authRepository: AuthRepository,
) {
    suspend operator fun invoke(videoId: String): Either<LikeError, List<EpisodeItemLikeStatus>> {
        // Login state is sampled before the request, so a login that finishes during the call
        // still gets hidden likes in this result.
        val loggedIn = authRepository.loginState.value is LoginState.LoggedIn
        // For a guest, each status keeps its counts but gets isLiked false and isLikedKnown false.
        return repository.getStatuses(videoId).map { statuses ->
            if (loggedIn) statuses else statuses.map { it.copy(isLiked = false, isLikedKnown = false) }
        }
    }
}
