package com.yy.myuko.shared.domain.favorite.model

import com.yy.myuko.shared.domain.video.model.VideoSeries

/** 收藏条目领域模型，用于收藏列表展示 */
data class FavoriteItem(
    val id: String,
    val targetId: String,
    val targetType: Int,
    val videoName: String,
    val coverUrl: String,
    val watchProgress: String,      // 观看进度描述
    val watchEpisodeNum: Int?,
    val watchPlayerCode: String?,
    val typeItemName: String,
    val isOnline: Boolean,
    val createdAt: Long,
    val updateSchedule: String,
    val customText: String,
    val isFinished: Boolean,
    val totalEpisodes: Int,
    val currentEpisodes: Int,
    val posterUrl: String,          // 海报图 URL
    val series: VideoSeries?        // 关联视频系列信息
)
