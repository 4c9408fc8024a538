package com.yy.myuko.shared.data.interaction.model

import kotlinx.serialization.Serializable

/** 点赞状态请求体 */
@Serializable
data class InteractionLikedStatusRequest(
    val targetIds: List<String>,
    val targetType: Int,
)
