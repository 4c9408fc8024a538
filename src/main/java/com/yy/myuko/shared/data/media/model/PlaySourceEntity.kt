/*
 * Room table row describing one player available as a play source for a video, with its display
 * order.
 */
package com.yy.myuko.shared.data.media.model

import androidx.room.Entity

/**
 * The composite key allows one row per player within each video.
 */
@Entity(tableName = "video_play_source", primaryKeys = ["videoId", "playerCode"])
data class PlaySourceEntity(
    val videoId: Long,
    val playerCode: String,
    val playerName: String,
    val sortOrder: Int,
    val lastSeenRemoteAt: Long?,
    val updatedAt: Long
)
