/*
 * Gathers all pages of sub-categories under a parent from the repository into one list. Both
 * methods fetch pages from 1 with the same filters and stop once the page number reaches the
 * response's page count. The network path fails on the first page error; the cache path returns
 * null on the first miss.
 */
package com.yy.myuko.shared.domain.category.usecase

import arrow.core.Either
import arrow.core.raise.either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.mapLeftGenericError
import com.yy.myuko.shared.domain.category.model.Category
import com.yy.myuko.shared.domain.category.repository.CategoryRepository

class GetSubTypesUseCase(private val repository: CategoryRepository) {

    /**
     * 获取指定母分类类型下的所有子分类类型（分页汇总）
     */
    suspend fun getAllSubTypes(
        parentId: String, categoryId: String? = null, pageSize: Int = 100, includeAll: Boolean = false
    ): Either<GenericError, List<Category>> =
        either {
            val result = mutableListOf<Category>()
            var page = 1

            while (true) {
                // A failed page ends the either block with the mapped error, and pages already
                // collected are dropped.
                val response = repository.getSubTypes(
                    page, pageSize, parentId, categoryId, includeAll
                ).mapLeftGenericError().bind()
                result.addAll(response.categories)

                // With pages = 3 this loads pages 1, 2 and 3; a page count of 0 or 1 stops after
                // page 1.
                if (page >= response.pageInfo.pages) {
                    break
                }
                page += 1
            }

            result
        }

    /**
     * 从缓存获取分页汇总数据，任一页缓存未命中时返回 null
     */
    suspend fun getAllSubTypesCached(
        parentId: String, categoryId: String? = null, pageSize: Int = 100, includeAll: Boolean = false
    ): List<Category>? {
        val result = mutableListOf<Category>()
        var page = 1

        while (true) {
            val response =
                repository.getCachedSubTypes(page, pageSize, parentId, categoryId, includeAll) ?: return null
            result.addAll(response.categories)

            if (page >= response.pageInfo.pages) {
                return result
            }
            page += 1
        }
    }
}
