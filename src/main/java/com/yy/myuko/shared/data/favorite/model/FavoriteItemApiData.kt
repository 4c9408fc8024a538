package com.yy.myuko.shared.data.favorite.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 收藏条目详情。
 * userId / targetId / watchProgress 使用 String 类型。
 */
@Serializable
data class FavoriteItemApiData(
    val id: String = "",
    val userId: String = "",
    val targetId: String = "",
    val targetType: Int = 1,
    val videoName: String = "",
    val coverUrl: String = "",
    val watchProgress: String = "",
    val watchEpisodeNum: Int? = null,
    val watchPlayerCode: String? = null,
    val typeItemName: String = "",
    val isOnline: Int = 1,
    val createdAt: Long = 0,
    val createdBy: Long = 0,
    val updateSchedule: String = "",
    val customText: String = "",
    val isFinished: Int = 0,
    val totalEpisodes: Int = 0,
    val currentEpisodes: Int = 0,
    val posterUrl: String = "",
    // 原样保留的嵌套 series 对象
    val series: JsonElement? = null,
)
