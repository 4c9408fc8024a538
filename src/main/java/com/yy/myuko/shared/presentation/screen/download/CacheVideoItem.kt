/*
 * Holds one cached video for the download screen. Its computed properties derive the episode
 * count, the display size and the watch-progress label from the completed episodes, the watched
 * episodes and the byte total.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.runtime.Stable

import com.yy.myuko.core.io.FileSize

/**
 * UI [Stable] 缓存视频条目。
 */
@Stable
data class CacheVideoItem(
    /**
     * 视频 唯一标识（Long）
     */
    val videoId: Long,
    /**
     * 视频 标题
     */
    val videoTitle: String,
    /**
     * 封面 URL
     */
    val coverUrl: String,
    /**
     * 已完成的剧集号
     */
    val completedEpisodeNumbers: List<Int>,
    /**
     * 已完成剧集占用总大小（字节）
     */
    val totalSizeBytes: Long,
    /**
     * 已完成的 part_id
     */
    val completedPartIds: List<Long>,
    /**
     * 缓存清晰度（默认 ""）
     */
    val quality: String = "",
    /**
     * 用户已观看过的剧集号
     */
    val watchedEpisodeNumbers: Set<Int> = emptySet(),
) {
    val completedEpisodeCount: Int
        get() = completedEpisodeNumbers.size

    /**
     * Recomputed by FileSize on every read.
     */
    val formattedSize: String
        get() = with(FileSize) { totalSizeBytes.bytes }.toString()

    /**
     * Counts each entry in the list, so a repeated episode number counts twice. Watched numbers
     * that are not completed are ignored. For example, completed [1,2,3] with watched {2,5} gives
     * 2, and the label becomes "2个待观看".
     */
    val unwatchedEpisodeCount: Int
        get() = completedEpisodeNumbers.count { it !in watchedEpisodeNumbers }

    /** 仍有未观看剧集时显示待观看数量，否则显示已看完。 */
    val pendingWatchLabel: String
        get() = if (unwatchedEpisodeCount > 0) "${unwatchedEpisodeCount}个待观看" else "已看完"
}
