package com.yy.myuko.shared.data.favorite.model

import kotlinx.serialization.Serializable

/**
 * 批量收藏状态查询请求
 * 用于批量查询多个目标的收藏状态
 * @param targetIds 目标ID列表
 * @param targetType 目标类型
 */
@Serializable
data class FavoriteStatusRequest(
    val targetIds: List<String>,
    val targetType: Int
)
