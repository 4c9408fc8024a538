package com.yy.myuko.shared.data.favorite.model

import kotlinx.serialization.Serializable

/**
 * 批量收藏状态API响应数据
 * statusMap: key是targetId(String), value是是否已收藏
 * 返回格式: {"101":true, "102":false, ...}
 * 
 * success 字段可选，默认为 true
 */
@Serializable
data class FavoriteStatusApiData(
    val success: Boolean = true,
    val message: String = "",
    val statusMap: Map<String, Boolean> = emptyMap()
)
