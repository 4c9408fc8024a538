package com.yy.myuko.shared.data.episode.model

import kotlinx.serialization.Serializable

/**
 * 单集点赞状态响应数据类（可序列化）
 */
@Serializable
data class EpisodeLikedStatusResponseData(
    val isLiked: Boolean = false
)
