/*
 * Room row that records, for each category, how many modules are stored and when they were
 * updated.
 */
package com.yy.myuko.shared.data.home.model

import androidx.room.Entity

/**
 * 视频模块快照表实体
 * 主键: categoryId
 */
@Entity(
    tableName = "home_video_modules_snapshot",
    primaryKeys = ["categoryId"]
)
/**
 * With categoryId as the only key, each category keeps a single snapshot row.
 */
data class HomeVideoModulesSnapshotEntity(
    val categoryId: String,
    val moduleCount: Int,
    val updatedAt: Long
)
