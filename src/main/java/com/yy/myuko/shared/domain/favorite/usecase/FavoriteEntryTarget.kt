package com.yy.myuko.shared.domain.favorite.usecase

/**
 * 收藏入口的目标上下文。
 * @属性 videoId: 目标视频 ID
 * @属性 initialEpisodeNum: 目标集号，可选
 * @属性 initialPlayerCode: 目标线路代码，可选
 * @属性 title: 视频标题，可选
 * @属性 coverUrl: 封面地址，可选
 */
data class FavoriteEntryTarget(
    val videoId: String,
    val initialEpisodeNum: Int?,
    val initialPlayerCode: String?,
    val title: String?,
    val coverUrl: String?,
)
