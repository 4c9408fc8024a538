/*
 * Serializable request body naming one episode of a video to like.
 */
package com.yy.myuko.shared.data.episode.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * playerCode is serialized under the JSON key playerName and defaults to null.
 */
@Serializable
data class EpisodeItemLikeRequest(
    val videoId: String,
    val episodeNum: Int,
    @SerialName("playerName") val playerCode: String? = null
)
