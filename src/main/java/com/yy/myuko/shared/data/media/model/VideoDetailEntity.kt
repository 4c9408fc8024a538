/*
 * Room table row caching one video's details, keyed by videoId, with timestamps for when the data
 * was fetched and last updated.
 */
package com.yy.myuko.shared.data.media.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Besides the key, only title, sourceRank, fetchedAt and updatedAt are required; every other
 * column is nullable.
 */
@Entity(tableName = "video_detail")
data class VideoDetailEntity(
    @PrimaryKey val videoId: Long,
    val title: String,
    val subTitle: String?,
    val coverUrl: String?,
    val coverLocalPath: String?,
    val description: String?,
    val score: Double?,
    val totalEpisodes: Int?,
    val currentEpisodes: Int?,
    val isFinished: Boolean?,
    val categoryName: String?,
    val year: Int?,
    val updateSchedule: String?,
    val customText: String?,
    val defaultAspectRatio: String?,
    val videoStatus: Int?,
    val sourceRank: Int,
    val fetchedAt: Long,
    val updatedAt: Long
)
