/*
 * Pairs a page of categories with its paging info; isCacheFallback stays false unless the producer
 * flags cached data.
 */
package com.yy.myuko.shared.domain.category.model

import com.yy.myuko.business.base.domain.PageInfo

data class CategoriesResult(
    val categories: List<Category>,
    val pageInfo: PageInfo,
    val isCacheFallback: Boolean = false,
)
