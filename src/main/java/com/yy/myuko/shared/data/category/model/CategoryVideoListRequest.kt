/*
 * Serializable request body for a paged category video list; only pageIndex and pageSize must be
 * supplied, and every other field has a default.
 */
package com.yy.myuko.shared.data.category.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is an experimental kotlinx.serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
internal data class CategoryVideoListRequest(
    val pageIndex: Int,
    val pageSize: Int,
    val categoryId: String = "",
    val filters: List<DimensionFilterApiItem> = emptyList(),
    val sort: String = "",
    val billing: String = "",
    // Only sent when it differs from the default
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val seriesMerge: Int = 0,
)
