package com.yy.myuko.shared.data.banner.model

import androidx.room.Entity

/** 首页 banner 缓存：每个分类按 orderIndex 一行。 */
@Entity(tableName = "home_banner", primaryKeys = ["categoryId", "orderIndex"])
data class BannerCacheEntity(
    val categoryId: String,
    val orderIndex: Int,
    val bannerId: String,
    val title: String,
    val imageUrl: String,
    val linkType: Int,
    val linkId: String,
    val linkUrl: String,
    val slotPosition: String,
    val sortOrder: Int,
    val status: Int,
    val startTime: Long,
    val endTime: Long,
    val updatedAt: Long,
)
