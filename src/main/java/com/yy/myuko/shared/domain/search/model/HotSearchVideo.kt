package com.yy.myuko.shared.domain.search.model

import com.yy.myuko.shared.domain.home.model.HomeVideoTag

/**
 * 热搜嵌入视频领域模型。
 *
 * 热搜列表中每项的目标视频信息，badgeTag 可为 null。
 *
 * **业务域**：Search
 * **包位置**：`domain/search/model/HotSearchVideo.kt`
 */
data class HotSearchVideo(
    val id: Long,
    val title: String,
    val coverUrl: String,
    val categoryId: String,
    val totalEpisodes: Int,
    val currentEpisodes: Int,
    val isFinished: Boolean,
    val updateSchedule: String,
    val customText: String,
    val playCount: Long,
    val badgeTag: HomeVideoTag?,
)
