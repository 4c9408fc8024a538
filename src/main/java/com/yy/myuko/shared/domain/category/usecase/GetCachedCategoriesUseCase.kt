/*
 * Reads the cached top-level channel list and returns a result marked as a cache fallback, hit or
 * miss.
 */
package com.yy.myuko.shared.domain.category.usecase

import com.yy.myuko.business.base.domain.PageInfo
import com.yy.myuko.shared.domain.category.model.CategoriesResult
import com.yy.myuko.shared.domain.category.repository.CategoryRepository

/** 本地缓存的顶层频道；未命中时为空列表（isCacheFallback）。 */
class GetCachedCategoriesUseCase(private val repository: CategoryRepository) {
    /**
     * Asks for the same page, size and root parent that GetCategoriesUseCase loads; a miss yields
     * an empty list with total and pages 0.
     */
    suspend operator fun invoke(): CategoriesResult =
        repository.getCachedSubTypes(
            1,
            GetCategoriesUseCase.CHANNEL_PAGE_SIZE,
            GetCategoriesUseCase.ROOT_PARENT_ID,
            null,
            false,
        )?.copy(isCacheFallback = true)
            ?: CategoriesResult(emptyList(), PageInfo(total = 0, pages = 0), isCacheFallback = true)
}
