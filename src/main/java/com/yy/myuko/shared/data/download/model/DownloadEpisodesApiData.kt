package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.Serializable

/** 某线路下可下载的剧集；缺省字段解码为空。 */
@Serializable
data class DownloadEpisodesApiData(
    val videoTitle: String = "",
    val episodes: List<DownloadEpisodeApiItem> = emptyList(),
)
