/*
 * Fetches library video pages live, or the cached first page, turning FilmSort into its wire
 * string before each repository call.
 */
package com.yy.myuko.shared.domain.category.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.mapLeftGenericError
import com.yy.myuko.shared.domain.category.model.DimensionFilter
import com.yy.myuko.shared.domain.category.model.FilmSort
import com.yy.myuko.shared.domain.category.repository.CategoryRepository
import com.yy.myuko.shared.domain.search.model.AllVideosResult

/** 片库列表：按分类、维度筛选、排序与计费分页取视频。 */
class GetCategoryVideosUseCase(private val repository: CategoryRepository) {
    /**
     * pageSize defaults to 21; sortRule goes out as sortRule.wire, e.g. FilmSort.TopRated sends
     * "top_rated"; repository errors are narrowed to GenericError.
     */
    suspend operator fun invoke(
        pageIndex: Int,
        categoryId: String,
        filters: List<DimensionFilter>,
        sortRule: FilmSort,
        videoBilling: String,
        pageSize: Int = PAGE_SIZE,
    ): Either<GenericError, AllVideosResult> =
        repository.getCategoryVideos(pageIndex, pageSize, categoryId, filters, sortRule.wire, videoBilling)
            .mapLeftGenericError()

    /** 同一查询第一页的缓存；未命中时为 null。 */
    suspend fun cached(
        categoryId: String,
        filters: List<DimensionFilter>,
        sortRule: FilmSort,
        videoBilling: String,
    ): AllVideosResult? = repository.getCachedCategoryVideos(categoryId, filters, sortRule.wire, videoBilling)

    /**
     * cached() takes no page arguments, as the repository caches only a query's first page.
     */
    private companion object {
        const val PAGE_SIZE = 21
    }
}
