/*
 * Room table row holding one episode's name for a video and player.
 */
package com.yy.myuko.shared.data.media.model

import androidx.room.Entity

/**
 * The composite key allows one row per episode number within each video and player pair.
 */
@Entity(tableName = "video_episode", primaryKeys = ["videoId", "playerCode", "episodeNum"])
data class EpisodeSnapshotEntity(
    val videoId: Long,
    val playerCode: String,
    val episodeNum: Int,
    val episodeName: String,
    val updatedAt: Long
)
