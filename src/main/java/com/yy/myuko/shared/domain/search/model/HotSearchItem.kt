package com.yy.myuko.shared.domain.search.model

/**
 * 热搜项领域模型。
 *
 * 包含排名、热度值、趋势类型和嵌入视频信息。
 * video 可为 null。
 *
 * **业务域**：Search
 * **包位置**：`domain/search/model/HotSearchItem.kt`
 */
data class HotSearchItem(
    val rank: Int,
    val heatValue: Long,
    val trendType: TrendType,
    val video: HotSearchVideo?,
)
