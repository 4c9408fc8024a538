/*
 * Stores a cached danmaku payload string for each video, player and episode as a Room table row.
 */
package com.yy.myuko.shared.data.danmaku.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The three-column key allows one row per triple, and the videoId index serves lookups by video
 * alone.
 */
@Entity(
    tableName = "danmaku_snapshot",
    primaryKeys = ["videoId", "playerCode", "episodeNum"],
    indices = [Index("videoId")],
)
data class DanmakuSnapshotEntity(
    val videoId: String,
    val playerCode: String,
    val episodeNum: Int,
    val payload: String,
    val updatedAt: Long,
    @ColumnInfo(defaultValue = "0") val downloadProtected: Boolean,
)
