package com.yy.myuko.shared.data.home.model

import kotlinx.serialization.Serializable

/** 首页模块 / 猜你喜欢里的一部视频；isFinished 为 1 表示完结，缺省键取默认值。 */
@Serializable
data class GuessYouLikeVideoApiItem(
    val id: String = "",
    val title: String = "",
    val subTitle: String = "",
    val coverUrl: String = "",
    val posterUrl: String = "",
    val totalEpisodes: Int = 0,
    val currentEpisodes: Int = 0,
    val isFinished: Int = 0,
    val updateSchedule: String = "",
    val customText: String = "",
    val playCount: Int = 0,
    val score: Double = 0.0,
    val tags: String = "",
    val coverBadge: CoverBadgeApi? = null,
)

/** 模块展示哪些字段：标题、集数、角标、排名。 */
@Serializable
data class VideoModuleDisplayFieldsApi(
    val title: Boolean = true,
    val episode: Boolean = true,
    val badge: Boolean = true,
    val rank: Boolean = false,
)
