package com.yy.myuko.shared.domain.video.model

/**
 * 多集系列下的单个季度条目。
 */
data class VideoSeason(
    val videoId: String,
    val label: String,
    val seasonNo: Int?,
    val title: String,
    val posterUrl: String,
    val totalEpisodes: Int,
    val currentEpisodes: Int,
    val isFinished: Boolean,
    val isUpdating: Boolean,
)
