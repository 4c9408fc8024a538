/*
 * Serializable like-status payload for an episode item.
 */
package com.yy.myuko.shared.data.episode.model

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as null and 0, so an absent isLiked is distinct from false.
 */
@Serializable
data class EpisodeItemLikeStatusResponseData(
    val isLiked: Boolean? = null,
    val likeCount: Int = 0
)
