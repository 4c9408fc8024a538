package com.yy.myuko.shared.domain.download.model

/**
 * 下载用剧集列表结果
 *
 * @param videoTitle 视频标题
 * @param episodes 剧集列表
 */
data class DownloadEpisodesResult(
    val videoTitle: String,
    val episodes: List<DownloadEpisode>,
)
