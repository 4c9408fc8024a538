package com.yy.myuko.business.videodownload.persistence

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 导出任务（一个 vid 一行）。
 *
 * defaultAspectRatio 可为 null。
 */
@Entity(tableName = "media_snapshot_export_task")
data class MediaSnapshotExportTaskEntity(
    @PrimaryKey
    val vid: Long,
    val videoName: String,
    val defaultAspectRatio: String?
)
