package com.yy.myuko.shared.domain.home.model

/**
 * HomeVideo 领域模型（封面卡片视频）
 */
data class HomeVideo(
    val id: String,
    val title: String,
    val subTitle: String,
    val coverUrl: String,
    /** 竖版封面图 URL */
    val posterUrl: String,
    val totalEpisodes: Int,
    val currentEpisodes: Int,
    val isFinished: Boolean,
    val updateSchedule: String,
    val customText: String,
    val playCount: Int,
    val score: Double,
    val tags: String,
    /** 角标（无角标时为 null） */
    val badgeTag: HomeVideoTag?
)
