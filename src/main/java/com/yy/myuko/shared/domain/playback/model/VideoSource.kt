/*
 * One playable episode of a video: its player, source type, quality and play URL, with duration,
 * size and sort order defaulting to 0.
 */
package com.yy.myuko.shared.domain.playback.model

data class VideoSource(
    val id: Long,
    val videoId: String,
    val playerCode: String,
    val sourceType: SourceType,
    val quality: VideoQuality,
    val episodeNum: Int,
    val episodeName: String,
    val playUrl: String,
    val duration: Int = 0,
    val fileSize: Long = 0,
    val sortOrder: Int = 0
)
