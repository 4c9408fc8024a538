/*
 * Serves home modules, banners and recommendations from the remote source. Each successful module
 * or banner answer is remembered in a per-category map and in the optional first-screen snapshot
 * store. Cached reads try the in-memory map first and then the snapshot store. Peek reads go
 * straight to the snapshot store and are not suspend. Recommendations are neither cached nor
 * snapshotted.
 */
package com.yy.myuko.shared.data.home.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.banner.model.BannerApiData
import com.yy.myuko.shared.data.home.api.HomeRemoteDataSource
import com.yy.myuko.shared.data.home.local.HomeCacheDao
import com.yy.myuko.shared.data.home.local.HomeFirstScreenSnapshots
import com.yy.myuko.shared.data.home.mapper.toDomain
import com.yy.myuko.shared.data.home.model.VideoModulesApiData
import com.yy.myuko.shared.domain.banner.model.BannersResult
import com.yy.myuko.shared.domain.home.model.RecommendationResult
import com.yy.myuko.shared.domain.home.model.VideoModulesResult
import com.yy.myuko.shared.domain.home.repository.HomeRepository
import java.util.concurrent.ConcurrentHashMap

/**
 * [HomeRepository] 的实现：模块与 banner 走 [homeRemoteDataSource]；成功的结果留在进程内缓存，
 * 并写回首屏快照（[homeFirstScreenSnapshots]，按账号隔离），冷启动时由快照先画首屏。
 */
class HomeRepositoryImpl(
    private val homeRemoteDataSource: HomeRemoteDataSource,
    private val homeCacheDao: HomeCacheDao,
    private val homeFirstScreenSnapshots: HomeFirstScreenSnapshots? = null,
) : HomeRepository {

    /**
     * Both maps are keyed by categoryId. When concurrent loads for one category both succeed, the
     * last write wins. Entries are never removed here, so they live as long as this instance.
     */
    private val modules = ConcurrentHashMap<String, VideoModulesApiData>()
    private val banners = ConcurrentHashMap<String, BannerApiData>()

    override suspend fun getVideoModules(categoryId: String): Either<DomainError, VideoModulesResult> {
        // The owner is read before the call, so an account switch during it does not file the
        // answer under the new account.
        val owner = homeFirstScreenSnapshots?.currentOwner()
        return homeRemoteDataSource.getVideoModules(categoryId)
            .onRight { data ->
                modules[categoryId] = data
                // runCatching swallows snapshot save errors, so a storage failure never turns a
                // successful network answer into a Left. The in-memory entry has already been set
                // before the save runs.
                runCatching { homeFirstScreenSnapshots?.saveModules(categoryId, data, owner) }
            }
            .map { it.toDomain() }
    }

    /**
     * An empty module list counts as a miss and yields null, while getCachedBanners returns an
     * empty banner list as a result. A map hit is used without consulting the snapshot store.
     */
    override suspend fun getCachedVideoModules(categoryId: String): VideoModulesResult? =
        (modules[categoryId] ?: peekModulesData(categoryId))?.takeIf { it.list.isNotEmpty() }?.toDomain()

    override suspend fun getBanners(categoryId: String): Either<DomainError, BannersResult> {
        val owner = homeFirstScreenSnapshots?.currentOwner()
        return homeRemoteDataSource.getBanners(categoryId)
            .onRight { data ->
                banners[categoryId] = data
                runCatching { homeFirstScreenSnapshots?.saveBanners(categoryId, data, owner) }
            }
            .map { it.toDomain() }
    }

    override suspend fun getCachedBanners(categoryId: String): BannersResult? =
        (banners[categoryId] ?: peekBannersData(categoryId))?.toDomain()

    override fun peekVideoModules(categoryId: String): VideoModulesResult? = peekModulesData(categoryId)?.toDomain()

    override fun peekBanners(categoryId: String): BannersResult? = peekBannersData(categoryId)?.toDomain()

    /**
     * Each call goes to the network, and only the guessYouLike part of the response is mapped.
     */
    override suspend fun getRecommendations(
        categoryId: String,
        page: Int,
        pageSize: Int,
    ): Either<DomainError, RecommendationResult> =
        homeRemoteDataSource.getGuessYouLike(categoryId, page, pageSize).map { it.guessYouLike.toDomain() }

    // A failing snapshot store reads as a miss.
    private fun peekModulesData(categoryId: String): VideoModulesApiData? =
        runCatching { homeFirstScreenSnapshots?.peekModules(categoryId) }.getOrNull()

    private fun peekBannersData(categoryId: String): BannerApiData? =
        runCatching { homeFirstScreenSnapshots?.peekBanners(categoryId) }.getOrNull()
}
