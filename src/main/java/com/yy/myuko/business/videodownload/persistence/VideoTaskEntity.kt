package com.yy.myuko.business.videodownload.persistence

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One downloaded video (its episodes are [VideoPartEntity] rows). [legacyVid] links a task taken
 * over from the old download store; [localOnly] tasks are not mapped back to legacy ids.
 */
@Entity(tableName = "video_task")
data class VideoTaskEntity(
    @PrimaryKey
    val vid: Long,
    val coverUrl: String,
    val coverLocalPath: String? = null,
    val createdAt: Long,
    val lastAccessedAt: Long,
    val totalSizeBytes: Long = 0L,
    val legacyVid: Long? = null,
    val localOnly: Boolean = false,
)
