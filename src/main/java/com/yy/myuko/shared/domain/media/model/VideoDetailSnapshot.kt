package com.yy.myuko.shared.domain.media.model

/** 视频详情快照 */
data class VideoDetailSnapshot(
    val videoId: Long,
    val title: String,
    val subTitle: String? = null,
    val coverUrl: String? = null,
    val coverLocalPath: String? = null,
    val description: String? = null,
    val score: Double? = null,
    val totalEpisodes: Int? = null,
    val currentEpisodes: Int? = null,
    val isFinished: Boolean? = null,
    val categoryName: String? = null,
    val year: Int? = null,
    val updateSchedule: String? = null,
    val customText: String? = null,
    val defaultAspectRatio: String? = null,
    val videoStatus: Int? = null
)
