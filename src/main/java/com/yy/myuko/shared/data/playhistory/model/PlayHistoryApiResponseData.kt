/*
 * Serializable play-history API reply; if the list or page info is missing from the input, it
 * decodes as empty or null.
 */
package com.yy.myuko.shared.data.playhistory.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayHistoryApiResponseData(
    val success: Boolean,
    val message: String,
    val playHistorys: List<PlayHistoryInfo> = emptyList(),
    val pageinfo: PlayHistoryPageInfo? = null
)
