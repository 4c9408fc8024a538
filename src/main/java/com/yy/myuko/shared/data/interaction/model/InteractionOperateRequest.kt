package com.yy.myuko.shared.data.interaction.model

import kotlinx.serialization.Serializable

/** 互动操作请求体 */
@Serializable
data class InteractionOperateRequest(
    val targetId: String,
    val targetType: Int,
    val actionType: Int,
)
