package com.yy.myuko.shared.data.video.model

import com.yy.myuko.shared.data.home.model.CoverBadgeApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 视频详情；整型旗标只有 1 为真，缺省键取默认值。 */
@Serializable
data class VideoInfoApiItem(
    val id: String = "",
    val title: String = "",
    val subTitle: String = "",
    val alias: String = "",
    val coverUrl: String = "",
    val posterUrl: String = "",
    val description: String = "",
    val tags: String = "",
    val tagList: List<VideoTagApiItem> = emptyList(),
    val coverBadge: CoverBadgeApi? = null,
    val score: Double = 0.0,
    val totalEpisodes: Int = 0,
    val currentEpisodes: Int = 0,
    val isFinished: Int = 0,
    val categoryId: String = "",
    val categoryName: String = "",
    val types: String = "",
    val area: String = "",
    val language: String = "",
    val year: Int = 0,
    val director: String = "",
    val actors: String = "",
    val updateSchedule: String = "",
    val playCount: Long = 0,
    val collectCount: Long = 0,
    val scoreCount: Long = 0,
    val quality: String = "",
    val keywords: String = "",
    val customText: String = "",
    val isHot: Int = 0,
    val isRecommend: Int = 0,
    val isExclusive: Int = 0,
    val player: List<VideoPlayerInfo> = emptyList(),
    val aspectRatio: String? = null,
    val status: Int? = null,
    val autoPlay: Int = 0,
    val seasons: JsonElement? = null,
)

/** 视频的一个风格标签。 */
@Serializable
data class VideoTagApiItem(
    val id: String = "",
    val name: String = "",
)
