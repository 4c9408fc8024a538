/*
 * Room row marking a video's play history as deleted for a viewer; the key allows one row per
 * viewer and video.
 */
package com.yy.myuko.shared.data.playhistory.model

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "play_history_delete_tombstone",
    primaryKeys = ["viewerKey", "videoId"],
    indices = [Index("viewerKey"), Index("deletedAt")],
)
data class PlayHistoryTombstoneEntity(
    val viewerKey: String,
    val videoId: Long,
    val deletedAt: Long,
)
