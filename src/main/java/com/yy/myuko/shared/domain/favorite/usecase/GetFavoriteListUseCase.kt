/*
 * Login-gated access to the favorite list: a page by number, the first page fetched and cached by
 * the repository, or the cached first page. Each successful fetch passes its items to remember,
 * which marks them favorited in the local cache.
 */
package com.yy.myuko.shared.domain.favorite.usecase

import arrow.core.Either
import arrow.core.left
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.favorite.FavoriteLocalCache
import com.yy.myuko.shared.domain.favorite.FavoriteRepository
import com.yy.myuko.shared.domain.favorite.error.FavoriteError
import com.yy.myuko.shared.domain.favorite.model.FavoriteListResult
import com.yy.myuko.shared.domain.favorite.model.FavoriteStatus

/** 收藏列表：需登录；成功的页把其中各视频记为已收藏。 */
class GetFavoriteListUseCase(
    private val repository: FavoriteRepository,
    private val authRepository: AuthRepository,
    private val localCache: FavoriteLocalCache?,
) {
    suspend operator fun invoke(page: Int, pageSize: Int = PAGE_SIZE): Either<FavoriteError, FavoriteListResult> {
        if (authRepository.loginState.value !is LoginState.LoggedIn) return FavoriteError.UserNotLoggedIn.left()
        // Cache writes happen only for a successful page; a failed page changes nothing locally.
        return repository.getFavoriteList(page, pageSize).onRight(::remember)
    }

    suspend fun firstPageAndCache(pageSize: Int = PAGE_SIZE): Either<FavoriteError, FavoriteListResult> {
        if (authRepository.loginState.value !is LoginState.LoggedIn) return FavoriteError.UserNotLoggedIn.left()
        return repository.getFirstPageAndCache(pageSize).onRight(::remember)
    }

    /** 当前账号缓存的第一页；未登录或无缓存为 null。 */
    fun cached(pageSize: Int = PAGE_SIZE): FavoriteListResult? {
        if (authRepository.loginState.value !is LoginState.LoggedIn) return null
        // Reading the cached page does not call remember, so it adds nothing to the local status
        // cache.
        return repository.cachedFirstPage(pageSize)
    }

    private fun remember(result: FavoriteListResult) {
        val cache = localCache ?: return
        // Entries are keyed by target id, and the record id is stored as favoriteId.
        result.items.forEach { cache.put(it.targetId, FavoriteStatus(isFavorited = true, favoriteId = it.id)) }
    }

    companion object {
        /**
         * Default page size for all three entry points.
         */
        const val PAGE_SIZE = 20
    }
}
