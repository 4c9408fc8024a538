package com.yy.myuko.shared.domain.download.model

/**
 * 下载用剧集信息
 *
 * @param id 视频ID
 * @param name 剧集名称
 * @param episodeNumber 集数
 * @param fileSize 文件大小（字节）
 * @param duration 视频时长
 * @param isVip VIP专属标记
 */
data class DownloadEpisode(
    val id: Long,
    val name: String,
    val episodeNumber: Int,
    val fileSize: Long,
    val duration: Long,
    val isVip: Boolean,
)
