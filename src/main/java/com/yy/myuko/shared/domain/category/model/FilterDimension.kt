/*
 * Describes one filter dimension with its option, sort and billing choice lists, each empty unless
 * supplied.
 */
package com.yy.myuko.shared.domain.category.model

data class FilterDimension(
    val id: String,
    val name: String,
    val code: String,
    val canonicalCode: String = code,
    val icon: String = "",
    val sortOrder: Int = 0,
    val options: List<FilterOption> = emptyList(),
    val sortOptions: List<SortOption> = emptyList(),
    val billingOptions: List<BillingOption> = emptyList(),
)
