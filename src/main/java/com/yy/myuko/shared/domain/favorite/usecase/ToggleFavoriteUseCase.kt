/*
 * Sets or clears one favorite after a login check. On success, the returned status goes to the
 * local cache, the engagement counts are invalidated and the change is broadcast. The repository's
 * status, not the requested flag, is what gets stored and broadcast.
 */
package com.yy.myuko.shared.domain.favorite.usecase

import arrow.core.Either
import arrow.core.left
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.engagement.EngagementCountRepository
import com.yy.myuko.shared.domain.favorite.FavoriteLocalCache
import com.yy.myuko.shared.domain.favorite.FavoriteRepository
import com.yy.myuko.shared.domain.favorite.FavoriteSyncCoordinator
import com.yy.myuko.shared.domain.favorite.error.FavoriteError
import com.yy.myuko.shared.domain.favorite.model.FavoriteChange
import com.yy.myuko.shared.domain.favorite.model.FavoriteStatus

/**
 * 把视频设为收藏 / 取消收藏。成功后记入本地缓存、作废收藏计数并广播 [FavoriteChange]。
 */
class ToggleFavoriteUseCase(
    private val repository: FavoriteRepository,
    private val authRepository: AuthRepository,
    private val syncCoordinator: FavoriteSyncCoordinator?,
    private val localCache: FavoriteLocalCache?,
    private val engagementCountRepository: EngagementCountRepository?,
) {
    suspend operator fun invoke(
        videoId: String,
        favorite: Boolean,
        favoriteId: String = "",
    ): Either<FavoriteError, FavoriteStatus> {
        if (authRepository.loginState.value !is LoginState.LoggedIn) return FavoriteError.UserNotLoggedIn.left()
        // A Left skips every side effect, and each null collaborator is skipped on its own.
        return repository.setFavorite(videoId, favorite, favoriteId).onRight { status ->
            localCache?.put(videoId, status)
            engagementCountRepository?.invalidate(videoId)
            // The broadcast carries the favoriteId from the response, not the one passed in.
            syncCoordinator?.notifyChange(FavoriteChange(videoId, status.isFavorited, status.favoriteId))
        }
    }
}
