/*
 * Describes one cached episode of a video for a player code, with quality, cache status, progress,
 * byte counts, optional playback source and error, and missing segment indices.
 */
package com.yy.myuko.shared.domain.cache.model

import com.yy.myuko.business.videodownload.PlaybackSource
import com.yy.myuko.shared.domain.playback.model.VideoQuality

data class CachedEpisodeEntry(
    val partId: Long,
    val videoId: Long,
    val episodeNum: Int,
    val episodeName: String,
    val playerCode: String,
    val playerName: String,
    val quality: VideoQuality,
    val status: CacheStatus,
    val progress: Float,
    private val totalBytes: Long,
    val downloadedBytes: Long,
    val playbackSource: PlaybackSource?,
    val errorMessage: String?,
    val missingSegmentIndices: List<Int>,
) {
    /**
     * True when any segment index is listed, e.g. listOf(3, 7); an empty list means nothing is
     * missing.
     */
    val isIncomplete: Boolean get() = missingSegmentIndices.isNotEmpty()
}

/** 已完成但有分片缺失（下载时跳过）的缓存；播放时会跳过缺失的片段。 */
val CachedEpisodeEntry.isIncompleteCache: Boolean get() = isIncomplete
