/*
 * Room row recording a viewer's playback position and duration, in milliseconds, for one episode
 * of a video on one player.
 */
package com.yy.myuko.shared.data.playhistory.model

import androidx.room.Entity
import androidx.room.Index

/**
 * The four-column composite key allows only one row per viewer, video, player and episode
 * combination.
 */
@Entity(
    tableName = "play_history",
    primaryKeys = ["viewerKey", "videoId", "playerCode", "episodeName"],
    indices = [
        Index(value = ["viewerKey"]),
        Index(value = ["updatedAt"]),
        Index(value = ["videoId"])
    ]
)
data class PlayHistoryRecordEntity(
    val viewerKey: String,
    val videoId: Long,
    val playerCode: String,
    val episodeName: String,
    val episodeNum: Int,
    val playPositionMs: Long,
    val durationMs: Long,
    val createdAt: Long,
    val updatedAt: Long
)
