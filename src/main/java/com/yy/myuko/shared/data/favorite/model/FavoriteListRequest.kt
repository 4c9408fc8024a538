/*
 * Describes the serializable query for one page of favorites of a given target type, defaulting to
 * page 1 with 10 entries per page.
 */
package com.yy.myuko.shared.data.favorite.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is an experimental kotlinx.serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class FavoriteListRequest(
    val targetType: Int,
    val page: Int = 1,
    val pageSize: Int = 10,
    // Sent only when it differs from the default
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val seriesMerge: Int = 0,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val targetId: String? = null,
)
