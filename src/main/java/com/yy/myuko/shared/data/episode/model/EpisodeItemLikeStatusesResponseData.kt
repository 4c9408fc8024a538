package com.yy.myuko.shared.data.episode.model

import kotlinx.serialization.Serializable

/** Like counts and the user's likes of every episode of one video. */
@Serializable
data class EpisodeItemLikeStatusesResponseData(
    val items: List<EpisodeItemLikeStatusItem> = emptyList(),
)

@Serializable
data class EpisodeItemLikeStatusItem(
    val episodeNum: Int = 0,
    val isLiked: Boolean? = null,
    val likeCount: Int = 0,
)
