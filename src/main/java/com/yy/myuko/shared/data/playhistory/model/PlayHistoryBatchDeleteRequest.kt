/*
 * Serializable request body that carries a list of video IDs.
 */
package com.yy.myuko.shared.data.playhistory.model

import kotlinx.serialization.Serializable

@Serializable
data class PlayHistoryBatchDeleteRequest(
    val videoIds: List<String>
)
