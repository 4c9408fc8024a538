/*
 * Models one play history entry per viewer and video: display info, the episode and position last
 * reached, timestamps and a pending cloud sync flag. Merging and deduplication key entries by
 * videoId alone, so all episodes of one video collapse into one entry.
 */
package com.yy.myuko.shared.domain.playhistory.model

import com.yy.myuko.shared.domain.video.model.VideoSeries

data class PlayHistory(
    val viewerKey: String,
    val videoId: String,
    val videoTitle: String,
    val videoName: String = "",
    val coverUrl: String = "",
    val videoStatus: Int? = null,
    val updateSchedule: String = "",
    val customText: String = "",
    val isFinished: Boolean = false,
    val totalEpisodes: Int = 0,
    val currentEpisodes: Int = 0,
    
    val playerCode: String,
    val episodeNum: Int,
    val episodeName: String,
    val playPositionMs: Long,
    val durationMs: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val posterUrl: String = "",
    val series: VideoSeries? = null,
    val reportDeviceId: String = "",
    val pendingCloudSync: Boolean = false,
    /** 最后一次播放的时刻；未单独给出时同 [updatedAt]。 */
    val lastPlayTime: Long = updatedAt,
)

/** 合并与列表去重用的键：同一视频只算一条。 */
fun PlayHistory.uniqueKey(): String = videoId

/**
 * Top-level form of uniqueKey for callers that can't use the extension; JvmName is needed because
 * both functions would otherwise compile to the same static signature.
 */
@JvmName("uniqueKeyOf")
fun uniqueKey(history: PlayHistory): String = history.uniqueKey()
