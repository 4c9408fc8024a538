/*
 * Room row that places one video in a numbered slot of a category's module, with its poster, play
 * count, tags and badge fields.
 */
package com.yy.myuko.shared.data.home.model

import androidx.room.Entity

/**
 * 视频模块-视频关联表实体
 * 复合主键: categoryId + moduleId + position
 */
@Entity(
    tableName = "home_video_module_video",
    primaryKeys = ["categoryId", "moduleId", "position"]
)
/**
 * The key includes position, so each slot holds at most one video; the three badge fields may be
 * null.
 */
data class HomeVideoModuleVideoEntity(
    val categoryId: String,
    val moduleId: String,
    val position: Int,
    val videoId: Long,
    val posterUrl: String,
    val playCount: Int,
    val tags: String,
    val badgeTagId: String?,
    val badgeTagName: String?,
    val badgeLevelId: String?,
)
