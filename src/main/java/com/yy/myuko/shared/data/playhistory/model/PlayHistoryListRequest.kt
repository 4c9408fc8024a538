/*
 * Holds the paging parameters and flags sent when requesting a page of play history, serialized
 * with kotlinx.serialization.
 */
package com.yy.myuko.shared.data.playhistory.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is an experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PlayHistoryListRequest(
    val pageIndex: Int,
    val pageSize: Int,
    val distinctVideo: Boolean = false,
    // Written only when it differs from the default.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val seriesMerge: Int = 0
)
