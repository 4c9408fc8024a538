package com.yy.myuko.shared.data.episode.model

import kotlinx.serialization.Serializable

/**
 * 单集点赞总数响应数据类（可序列化）
 */
@Serializable
data class EpisodeLikeCountResponseData(
    val likeCount: Int = 0
)
