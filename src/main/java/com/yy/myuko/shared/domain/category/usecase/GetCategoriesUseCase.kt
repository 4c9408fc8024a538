/*
 * Loads the top-level channels live or from cache, using fixed arguments shared with
 * GetCachedCategoriesUseCase.
 */
package com.yy.myuko.shared.domain.category.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.mapLeftGenericError
import com.yy.myuko.shared.domain.category.model.CategoriesResult
import com.yy.myuko.shared.domain.category.repository.CategoryRepository

/** 顶层频道（母分类 "0"，一页取全）。 */
class GetCategoriesUseCase(private val repository: CategoryRepository) {
    /**
     * Repository errors are narrowed to GenericError.
     */
    suspend operator fun invoke(): Either<GenericError, CategoriesResult> =
        repository.getSubTypes(1, CHANNEL_PAGE_SIZE, ROOT_PARENT_ID, null, false).mapLeftGenericError()

    /** 缓存的频道列表；未命中时为 null。 */
    suspend fun cached(): CategoriesResult? =
        repository.getCachedSubTypes(1, CHANNEL_PAGE_SIZE, ROOT_PARENT_ID, null, false)

    /**
     * Internal so GetCachedCategoriesUseCase can pass exactly the same arguments.
     */
    internal companion object {
        const val ROOT_PARENT_ID = "0"
        // A single page of 100 is taken to hold all channels.
        const val CHANNEL_PAGE_SIZE = 100
    }
}
