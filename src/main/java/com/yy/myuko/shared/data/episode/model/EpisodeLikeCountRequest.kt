package com.yy.myuko.shared.data.episode.model

import kotlinx.serialization.Serializable

/**
 * 单集点赞总数请求数据类（可序列化）
 */
@Serializable
data class EpisodeLikeCountRequest(
    val videoId: String,
    val episodeNum: Int
)
