/*
 * Declares the reads behind the channel list, the library filter dimensions and the library's
 * video pages. Each live read returns Either with a DomainError on the left. Each has a cached
 * twin that returns null on a miss instead of failing, so a caller can show cached data first and
 * then the fresh result.
 */
package com.yy.myuko.shared.domain.category.repository

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.category.model.CategoriesResult
import com.yy.myuko.shared.domain.category.model.DimensionFilter
import com.yy.myuko.shared.domain.category.model.FilterDimension
import com.yy.myuko.shared.domain.search.model.AllVideosResult

/** 分类、子类型与片库筛选配置。实现在 data 层。 */
interface CategoryRepository {
    /**
     * Subtypes of parentId, one page at a time; the use cases here call it with parentId "0", page
     * 1, size 100, no categoryId and includeAll false.
     */
    suspend fun getSubTypes(
        page: Int,
        pageSize: Int,
        parentId: String,
        categoryId: String?,
        includeAll: Boolean,
    ): Either<DomainError, CategoriesResult>

    /** 该页子类型的本地缓存；未命中时为 null。 */
    suspend fun getCachedSubTypes(
        page: Int,
        pageSize: Int,
        parentId: String,
        categoryId: String?,
        includeAll: Boolean,
    ): CategoriesResult?

    /** 频道（null 为全部）的筛选维度。 */
    suspend fun getFilterDimensions(channelId: String?): Either<DomainError, List<FilterDimension>>

    /** 筛选维度的本地缓存；未命中时为 null。 */
    suspend fun getCachedFilterDimensions(channelId: String?): List<FilterDimension>?

    /** 片库列表的一页（分类、维度筛选、排序与计费）；第一页成功时写入缓存。 */
    suspend fun getCategoryVideos(
        pageIndex: Int,
        pageSize: Int,
        categoryId: String,
        filters: List<DimensionFilter>,
        sort: String,
        billing: String,
    ): Either<DomainError, AllVideosResult>

    /** 同一查询第一页的本地缓存；未命中时为 null。 */
    suspend fun getCachedCategoryVideos(
        categoryId: String,
        filters: List<DimensionFilter>,
        sort: String,
        billing: String,
    ): AllVideosResult?
}
