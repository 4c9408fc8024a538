package com.yy.myuko.business.videodownload

/**
 * 视频下载配置
 */
data class VideoDownloadConfig(
    val vid: Long,
    val coverUrl: String,
    val playerCode: String,
    val episodeNum: Int,
    val quality: String,
    val downloadUrl: String,
    val qualityLabel: String? = null,
    val estimatedSize: Long? = null,
    val headers: Map<String, String> = emptyMap(),
)
