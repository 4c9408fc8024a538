package com.yy.myuko.shared.domain.category.model

/** 一个排序选项：排序方式、展示名与顺序。 */
data class SortOption(
    val sort: FilmSort,
    val label: String,
    val order: Int,
)
