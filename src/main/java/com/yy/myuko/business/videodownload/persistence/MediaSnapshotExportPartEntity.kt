/*
 * Room table row for one episode of an export task.
 */
package com.yy.myuko.business.videodownload.persistence

import androidx.room.Entity

/**
 * 导出任务下某一集的记录。
 *
 * 主键为 vid + playerCode + episodeNum。
 */
@Entity(
    tableName = "media_snapshot_export_part",
    primaryKeys = ["vid", "playerCode", "episodeNum"]
)
/**
 * Because the key is composite, one vid can hold a separate row for each playerCode and episodeNum
 * pair.
 */
data class MediaSnapshotExportPartEntity(
    val vid: Long,
    val playerCode: String,
    val episodeNum: Int,
    val playerName: String,
    val episodeName: String
)
