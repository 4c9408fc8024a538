/*
 * Reads and writes the user's video favorites through FavoriteApi and keeps the raw first page in
 * RawResponseCache under a per-account key. Every list read goes through fetch.
 * getFirstPageAndCache also stores the response, and cachedFirstPage reads it back only for the
 * same account and the same pageSize it was written with. API errors become FavoriteError, and raw
 * items map to domain models at the end of the file.
 */
package com.yy.myuko.shared.data.favorite

import arrow.core.Either
import com.yy.myuko.business.base.domain.PageInfo
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.favorite.api.FavoriteApi
import com.yy.myuko.shared.data.favorite.model.FavoriteItemApiData
import com.yy.myuko.shared.data.favorite.model.FavoriteListApiData
import com.yy.myuko.shared.data.favorite.model.FavoriteListRequest
import com.yy.myuko.shared.data.favorite.model.FavoriteStatusRequest
import com.yy.myuko.shared.data.video.mapper.parseVideoSeries
import com.yy.myuko.shared.domain.favorite.FavoriteRepository
import com.yy.myuko.shared.domain.favorite.error.FavoriteError
import com.yy.myuko.shared.domain.favorite.error.toFavoriteError
import com.yy.myuko.shared.domain.favorite.model.FavoriteItem
import com.yy.myuko.shared.domain.favorite.model.FavoriteListResult
import com.yy.myuko.shared.domain.favorite.model.FavoriteStatus

/** 收藏的目标类型：视频。 */
private const val TARGET_TYPE_VIDEO = 1

/**
 * Page and page size both go into the key, so page 2 of size 20 gives "favorite:2:20".
 */
internal fun favoriteListKey(accountKey: String, page: Int, pageSize: Int): String =
    RawResponseCache.ownerKey(accountKey, "favorite:$page:$pageSize")

/** 收藏仓库：经 [FavoriteApi] 读写，第一页按账号存进 [cache]。 */
class FavoriteRepositoryImpl(
    private val api: FavoriteApi,
    private val cache: RawResponseCache,
    private val ownerKey: () -> String?,
) : FavoriteRepository {
    override suspend fun getFavoriteList(page: Int, pageSize: Int): Either<FavoriteError, FavoriteListResult> =
        fetch(page, pageSize).map { it.toDomain() }

    override suspend fun getFirstPageAndCache(pageSize: Int): Either<FavoriteError, FavoriteListResult> {
        // The owner is captured before the request so that a login switch during the network call
        // can be detected afterwards.
        val owner = ownerKey()
        return fetch(1, pageSize).map { data ->
            // Written only while the same account is logged in as when the request started.
            if (owner != null && owner == ownerKey()) {
                // Stores the raw API data rather than the domain result, so the domain mapping is
                // reapplied on every cache read.
                cache.write(favoriteListKey(owner, 1, pageSize), FavoriteListApiData.serializer(), data)
            }
            data.toDomain()
        }
    }

    override fun cachedFirstPage(pageSize: Int): FavoriteListResult? {
        // With no logged-in owner there is nothing to look up, so it returns null without touching
        // the cache.
        val owner = ownerKey() ?: return null
        return cache.read(favoriteListKey(owner, 1, pageSize), FavoriteListApiData.serializer())?.toDomain()
    }

    override suspend fun getFavoriteStatus(videoIds: List<String>): Either<FavoriteError, Map<String, Boolean>> =
        api.getFavoriteStatus(FavoriteStatusRequest(videoIds, TARGET_TYPE_VIDEO))
            .mapLeft { it.toFavoriteError() }
            .map { it.statusMap }

    // The status is built from the inputs, not from the reply. On add, an empty favoriteId falls
    // back to the videoId, so ("v1", true, "") gives favoriteId "v1"; on remove it is empty.
    override suspend fun setFavorite(videoId: String, favorite: Boolean, favoriteId: String): Either<FavoriteError, FavoriteStatus> =
        api.setFavorite(videoId, TARGET_TYPE_VIDEO, favorite, favoriteId)
            .mapLeft { it.toFavoriteError() }
            .map { FavoriteStatus(isFavorited = favorite, favoriteId = if (favorite) favoriteId.ifEmpty { videoId } else "") }

    // The reply body is discarded, and only success or the mapped error reaches the caller.
    override suspend fun batchUnfavorite(ids: List<String>, targetIds: List<String>): Either<FavoriteError, Unit> =
        api.batchDelete(ids, targetIds).mapLeft { it.toFavoriteError() }.map { }

    private suspend fun fetch(page: Int, pageSize: Int) =
        api.getFavoriteList(FavoriteListRequest(targetType = TARGET_TYPE_VIDEO, page = page, pageSize = pageSize))
            .mapLeft { it.toFavoriteError() }
}

/**
 * Only total and pages of the page info are kept.
 */
private fun FavoriteListApiData.toDomain(): FavoriteListResult =
    FavoriteListResult(favorites.map { it.toDomain() }, PageInfo(total = pageinfo.total, pages = pageinfo.pages))

/**
 * The integer flags become true only when equal to 1, so any other value reads as false. series is
 * parsed together with the targetId.
 */
private fun FavoriteItemApiData.toDomain(): FavoriteItem = FavoriteItem(
    id = id,
    targetId = targetId,
    targetType = targetType,
    videoName = videoName,
    coverUrl = coverUrl,
    watchProgress = watchProgress,
    watchEpisodeNum = watchEpisodeNum,
    watchPlayerCode = watchPlayerCode,
    typeItemName = typeItemName,
    isOnline = isOnline == 1,
    createdAt = createdAt,
    updateSchedule = updateSchedule,
    customText = customText,
    isFinished = isFinished == 1,
    totalEpisodes = totalEpisodes,
    currentEpisodes = currentEpisodes,
    posterUrl = posterUrl,
    series = parseVideoSeries(series, targetId),
)
