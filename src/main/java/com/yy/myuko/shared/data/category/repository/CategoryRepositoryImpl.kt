/*
 * Fetches categories, filter dimensions and category videos from the API. On success it writes the
 * raw response to a cache, so the matching getCached* method can return it without the network,
 * and the cached paths run the same mapping as the live ones. Category lists go to
 * CategoryCacheSettings and the other two kinds to the shared raw cache. When a complete,
 * non-empty top-level list arrives, the home cache is told which channel ids still exist.
 */
package com.yy.myuko.shared.data.category.repository

import arrow.core.Either
import com.yy.myuko.business.base.domain.PageInfo
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.category.api.CategoryApi
import com.yy.myuko.shared.data.category.local.CategoryCacheSettings
import com.yy.myuko.shared.data.category.model.CategoryVideoListRequest
import com.yy.myuko.shared.data.category.model.DimensionFilterApiItem
import com.yy.myuko.shared.data.category.model.FilterDimensionsApiData
import com.yy.myuko.shared.data.category.model.TypeApiData
import com.yy.myuko.shared.data.category.model.toDomain
import com.yy.myuko.shared.data.home.local.HomeCacheDao
import com.yy.myuko.shared.data.search.mapper.toDomain
import com.yy.myuko.shared.data.search.model.SearchVideosApiData
import com.yy.myuko.shared.domain.category.model.CategoriesResult
import com.yy.myuko.shared.domain.category.model.DimensionFilter
import com.yy.myuko.shared.domain.category.model.FilterDimension
import com.yy.myuko.shared.domain.category.repository.CategoryRepository
import com.yy.myuko.shared.domain.search.model.AllVideosResult

/**
 * [CategoryRepository] 的实现。成功的分类列表写入 [cacheSettings]，筛选维度写入 [rawCache]，
 * 供 getCached* 冷启动先展示。顶层频道列表（母分类 "0"，一页取全）到手后，首页缓存里已下线频道的数据一并清掉。
 */
class CategoryRepositoryImpl(
    private val api: CategoryApi,
    private val cacheSettings: CategoryCacheSettings,
    private val homeCacheDao: HomeCacheDao,
    private val rawCache: RawResponseCache,
) : CategoryRepository {

    /**
     * A null categoryId makes the request use parentId, and includeAll is sent inverted as
     * activeOnly. The cache key uses the arguments as given, so categoryId null and categoryId
     * equal to parentId are stored under different keys.
     */
    override suspend fun getSubTypes(
        page: Int,
        pageSize: Int,
        parentId: String,
        categoryId: String?,
        includeAll: Boolean,
    ): Either<DomainError, CategoriesResult> =
        api.getTypes(page = page, pageSize = pageSize, categoryId = categoryId ?: parentId, activeOnly = !includeAll)
            .onRight { data ->
                cacheSettings.writeTypes(CategoryCacheSettings.typesKey(page, pageSize, parentId, categoryId, includeAll), data)
                // Pruning needs all four conditions: root parent, first page, at most one page and
                // at least one type. A list spread over two pages, or an empty answer, never
                // deletes home data for channels that were merely not returned.
                if (parentId == ROOT_PARENT_ID && page == 1 && data.pageinfo.pages <= 1 && data.types.isNotEmpty()) {
                    // The kept ids are exactly those returned; with includeAll the inactive
                    // channels are among them and stay cached.
                    homeCacheDao.safeDbCall { homeCacheDao.pruneInactiveCategories(data.types.map { it.id }) }
                }
            }
            .map { it.toResult() }

    /**
     * Reads only the cache; the arguments must match a previous getSubTypes call exactly, and null
     * means nothing was stored.
     */
    override suspend fun getCachedSubTypes(
        page: Int,
        pageSize: Int,
        parentId: String,
        categoryId: String?,
        includeAll: Boolean,
    ): CategoriesResult? =
        cacheSettings.readTypes(CategoryCacheSettings.typesKey(page, pageSize, parentId, categoryId, includeAll))
            ?.toResult()

    /**
     * The raw, unsorted response is cached; sorting by sortOrder happens on every read, live or
     * cached.
     */
    override suspend fun getFilterDimensions(channelId: String?): Either<DomainError, List<FilterDimension>> =
        api.getFilterDimensions(channelId)
            .onRight { rawCache.write(dimensionsKey(channelId), FilterDimensionsApiData.serializer(), it) }
            .map { data -> data.dimensions.sortedBy { it.sortOrder }.map { it.toDomain() } }

    override suspend fun getCachedFilterDimensions(channelId: String?): List<FilterDimension>? =
        rawCache.read(dimensionsKey(channelId), FilterDimensionsApiData.serializer())
            ?.dimensions
            ?.sortedBy { it.sortOrder }
            ?.map { it.toDomain() }

    /**
     * Only page 1 is cached, so a cold start can show the first page; later pages always come from
     * the network.
     */
    override suspend fun getCategoryVideos(
        pageIndex: Int,
        pageSize: Int,
        categoryId: String,
        filters: List<DimensionFilter>,
        sort: String,
        billing: String,
    ): Either<DomainError, AllVideosResult> =
        api.getCategoryVideos(
            CategoryVideoListRequest(
                pageIndex = pageIndex,
                pageSize = pageSize,
                categoryId = categoryId,
                filters = filters.map { DimensionFilterApiItem(it.dimensionCode, it.optionId) },
                sort = sort,
                billing = billing,
            ),
        ).onRight { data ->
            if (pageIndex == 1) rawCache.write(videosKey(categoryId, filters, sort, billing), SearchVideosApiData.serializer(), data)
        }.map { it.toDomain() }

    /**
     * The key has no page index or size, so this returns whatever first page was last written for
     * these filters.
     */
    override suspend fun getCachedCategoryVideos(
        categoryId: String,
        filters: List<DimensionFilter>,
        sort: String,
        billing: String,
    ): AllVideosResult? =
        rawCache.read(videosKey(categoryId, filters, sort, billing), SearchVideosApiData.serializer())?.toDomain()

    /**
     * Filters are joined in list order, so the same filters in another order make another key. For
     * example, category "5" with filters area=1 and year=2, sort "hot" and billing "" gives
     * "categoryVideos:5:area=1,year=2:hot:" before globalKey.
     */
    private fun videosKey(categoryId: String, filters: List<DimensionFilter>, sort: String, billing: String): String =
        RawResponseCache.globalKey(
            "categoryVideos:$categoryId:" + filters.joinToString(",") { "${it.dimensionCode}=${it.optionId}" } + ":$sort:$billing",
        )

    /**
     * Only total and pages are copied from the page info.
     */
    private fun TypeApiData.toResult(): CategoriesResult = CategoriesResult(
        categories = types.map { it.toDomain() },
        pageInfo = PageInfo(total = pageinfo.total, pages = pageinfo.pages),
    )

    /**
     * A null channel id maps to the same key as an empty one.
     */
    private fun dimensionsKey(channelId: String?): String =
        RawResponseCache.globalKey("filterDimensions:${channelId.orEmpty()}")

    private companion object {
        // Parent id of the top-level channel list; only lists under it can prune the home cache.
        const val ROOT_PARENT_ID = "0"
    }
}
