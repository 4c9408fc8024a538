/*
 * Contract for favorites: a paged list, a cached first page, a status lookup, and setting or
 * clearing favorites singly or in batches. Each suspending call answers an Either with a
 * FavoriteError.
 */
package com.yy.myuko.shared.domain.favorite

import arrow.core.Either
import com.yy.myuko.shared.domain.favorite.error.FavoriteError
import com.yy.myuko.shared.domain.favorite.model.FavoriteListResult
import com.yy.myuko.shared.domain.favorite.model.FavoriteStatus

/** 收藏仓库：收藏列表分页、收藏状态查询、收藏 / 取消收藏、批量取消收藏。 */
interface FavoriteRepository {
    suspend fun getFavoriteList(page: Int, pageSize: Int): Either<FavoriteError, FavoriteListResult>

    /** 取第一页并写入当前账号的缓存。 */
    suspend fun getFirstPageAndCache(pageSize: Int): Either<FavoriteError, FavoriteListResult>

    /** 当前账号缓存的第一页；没有缓存时为 null。 */
    fun cachedFirstPage(pageSize: Int): FavoriteListResult?

    suspend fun getFavoriteStatus(videoIds: List<String>): Either<FavoriteError, Map<String, Boolean>>

    /**
     * The returned status is the value that ToggleFavoriteUseCase stores locally and broadcasts.
     */
    suspend fun setFavorite(videoId: String, favorite: Boolean, favoriteId: String): Either<FavoriteError, FavoriteStatus>

    /**
     * ids and targetIds are separate lists; BatchUnfavoriteUseCase passes record ids and video
     * ids.
     */
    suspend fun batchUnfavorite(ids: List<String>, targetIds: List<String>): Either<FavoriteError, Unit>
}
