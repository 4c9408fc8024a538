/*
 * Decodes one filter dimension with its options, sort choices and billing choices, and maps it to
 * the domain model; every field has a default, so missing JSON keys still decode. The mapper sorts
 * options by sortOrder, and sort and billing choices by order. sortedBy is stable, so ties keep
 * the server's order. A null or blank canonicalCode falls back to code, so canonicalCode " " with
 * code "area" gives "area".
 */
package com.yy.myuko.shared.data.category.model

import com.yy.myuko.shared.domain.category.model.BillingOption
import com.yy.myuko.shared.domain.category.model.FilmSort
import com.yy.myuko.shared.domain.category.model.FilterDimension
import com.yy.myuko.shared.domain.category.model.FilterOption
import com.yy.myuko.shared.domain.category.model.SortOption
import kotlinx.serialization.Serializable

/** API 返回的单个筛选维度；canonicalCode 缺省时沿用 code。 */
@Serializable
data class FilterDimensionApiItem(
    val id: String = "",
    val name: String = "",
    val code: String = "",
    val canonicalCode: String? = null,
    val icon: String = "",
    val sortOrder: Int = 0,
    val options: List<FilterOptionApiItem> = emptyList(),
    val sortOptions: List<SortOptionApiItem> = emptyList(),
    val billingOptions: List<BillingOptionApiItem> = emptyList(),
)

/** 付费类型筛选项。 */
@Serializable
data class BillingOptionApiItem(
    val billing: String = "",
    val label: String = "",
    val order: Int = 0,
)

/** 选项按 sortOrder 排序；排序项与付费项按 order 排序。 */
fun FilterDimensionApiItem.toDomain(): FilterDimension = FilterDimension(
    id = id,
    name = name,
    code = code,
    canonicalCode = canonicalCode?.takeIf { it.isNotBlank() } ?: code,
    icon = icon,
    sortOrder = sortOrder,
    options = options.sortedBy { it.sortOrder }.map { FilterOption(it.id, it.name, it.code) },
    sortOptions = sortOptions.sortedBy { it.order }.map { SortOption(it.key.toFilmSort(), it.label, it.order) },
    billingOptions = billingOptions.sortedBy { it.order }.map { BillingOption(it.billing, it.label, it.order) },
)

/**
 * An exhaustive when with no else branch: adding a SortOptionApiKey value stops this from
 * compiling until it is mapped to a FilmSort.
 */
private fun SortOptionApiKey.toFilmSort(): FilmSort = when (this) {
    SortOptionApiKey.Comprehensive -> FilmSort.Comprehensive
    SortOptionApiKey.Newest -> FilmSort.Newest
    SortOptionApiKey.Hottest -> FilmSort.Hottest
    SortOptionApiKey.TopRated -> FilmSort.TopRated
    SortOptionApiKey.MostDiscussed -> FilmSort.MostDiscussed
}
