/*
 * Room entity that records, per viewer and video, when a deletion happened.
 */
package com.yy.myuko.shared.data.playhistory.model

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows at most one tombstone row for each viewer and video pair.
 */
@Entity(
    tableName = "play_history_delete_tombstone",
    primaryKeys = ["viewerKey", "videoId"],
    indices = [
        Index("viewerKey"),
        Index("deletedAt")
    ]
)
data class PlayHistoryDeleteTombstoneEntity(
    val viewerKey: String,
    val videoId: String,
    val deletedAt: Long
)
