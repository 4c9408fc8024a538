package com.yy.myuko.shared.domain.category.model

/** 筛选维度下的一个选项。 */
data class FilterOption(
    val id: String,
    val name: String,
    val code: String,
)

/** 视频风格（题材）所在的筛选维度 code，按匹配优先顺序。 */
val videoStyleFilterDimensionCodes: List<String> = listOf("style", "genre", "type")
