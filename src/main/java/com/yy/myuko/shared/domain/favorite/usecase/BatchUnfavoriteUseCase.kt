/*
 * Batch unfavorite. It checks login, then sends record ids and target ids to the repository in one
 * call. On success, each target is marked unfavorited in the local cache, its counts are dropped
 * and the change is broadcast. Any of those three collaborators may be null and is then skipped.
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
import com.yy.myuko.shared.domain.favorite.model.FavoriteItem
import com.yy.myuko.shared.domain.favorite.model.FavoriteStatus

/** 批量取消收藏。成功后各视频记为未收藏、作废计数并广播变更。 */
class BatchUnfavoriteUseCase(
    private val repository: FavoriteRepository,
    private val authRepository: AuthRepository,
    private val syncCoordinator: FavoriteSyncCoordinator?,
    private val localCache: FavoriteLocalCache?,
    private val engagementCountRepository: EngagementCountRepository?,
) {
    /**
     * Each list is deduplicated separately, so the lengths may differ; for example, two records of
     * one video give two ids but one target id.
     */
    suspend operator fun invoke(items: List<FavoriteItem>): Either<FavoriteError, Unit> =
        invoke(items.map { it.id }.distinct(), items.map { it.targetId }.distinct())

    suspend operator fun invoke(ids: List<String>, targetIds: List<String>): Either<FavoriteError, Unit> {
        // A guest fails before any request is made.
        if (authRepository.loginState.value !is LoginState.LoggedIn) return FavoriteError.UserNotLoggedIn.left()
        return repository.batchUnfavorite(ids, targetIds).onRight {
            // These steps run only after a Right, once per target id in order; a failed batch
            // changes no cache.
            targetIds.forEach { videoId ->
                localCache?.put(videoId, FavoriteStatus(isFavorited = false))
                engagementCountRepository?.invalidate(videoId)
                syncCoordinator?.notifyChange(FavoriteChange(videoId, isFavorited = false))
            }
        }
    }
}
