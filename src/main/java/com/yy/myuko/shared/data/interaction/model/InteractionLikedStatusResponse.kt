package com.yy.myuko.shared.data.interaction.model

import kotlinx.serialization.Serializable

/** 点赞状态响应 */
@Serializable
data class InteractionLikedStatusResponse(
    val statusMap: Map<String, Boolean> = emptyMap(), // targetId → 是否已点赞
)
