/*
 * Pairs a dimension code with the id of one chosen option.
 */
package com.yy.myuko.shared.domain.category.model

data class DimensionFilter(
    val dimensionCode: String,
    val optionId: String,
)
