/*
 * Room row for one video module on a home category, holding its layout, display flags and counts
 * as plain columns.
 */
package com.yy.myuko.shared.data.home.model

import androidx.room.Entity

/**
 * 视频模块表实体
 * 复合主键: categoryId + moduleId
 */
@Entity(
    tableName = "home_video_module",
    primaryKeys = ["categoryId", "moduleId"]
)
/**
 * Keyed by categoryId plus moduleId, so one moduleId may appear once in each category;
 * boardTabsJson holds the board tabs as a single text column.
 */
data class HomeVideoModuleEntity(
    val categoryId: String,
    val moduleId: String,
    val position: Int,
    val name: String,
    val source: String,
    val cover: String,
    val layout: String,
    val displayCount: Int,
    val displayRows: Int,
    val returnLimit: Int,
    val builtin: Boolean,
    val displayTitle: Boolean,
    val displayEpisode: Boolean,
    val displayBadge: Boolean,
    val displayRank: Boolean,
    val boardTabsJson: String,
    val videoCount: Int,
)
