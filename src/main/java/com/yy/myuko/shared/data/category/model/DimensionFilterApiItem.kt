/*
 * Pairs a dimension code with one chosen option for category filtering.
 */
package com.yy.myuko.shared.data.category.model

import kotlinx.serialization.Serializable

@Serializable
internal data class DimensionFilterApiItem(
    val dimensionCode: String,
    val optionId: String,
)
