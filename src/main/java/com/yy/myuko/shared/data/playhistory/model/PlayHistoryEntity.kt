/*
 * Room entity that stores one playback position and duration with title, cover URL and created and
 * updated timestamps.
 */
package com.yy.myuko.shared.data.playhistory.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * Because playerCode and episodeName are part of the key, one viewer can have several rows for the
 * same video.
 */
@Entity(
    tableName = "play_history",
    primaryKeys = ["viewerKey", "videoId", "playerCode", "episodeName"],
    indices = [
        Index("viewerKey"),
        Index("updatedAt"),
        Index("videoId")
    ]
)
data class PlayHistoryEntity(
    val viewerKey: String,
    val videoId: String,
    val videoTitle: String,
    val playerCode: String,
    val episodeName: String,
    val episodeNum: Int,
    val playPositionMs: Long,
    val durationMs: Long,
    val createdAt: Long,
    val updatedAt: Long,
    @ColumnInfo(defaultValue = "")
    val coverUrl: String
)
