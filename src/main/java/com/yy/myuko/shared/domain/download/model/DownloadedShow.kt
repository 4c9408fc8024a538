package com.yy.myuko.shared.domain.download.model

/** 缓存管理 - 已缓存剧集分组 */
data class DownloadedShow(
    val videoId: Long,
    val videoTitle: String,
    val coverUrl: String,
    val episodeCount: Int,
    val totalSize: Long,
)
