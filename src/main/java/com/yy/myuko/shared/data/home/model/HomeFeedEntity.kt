/*
 * Room table row holding one home feed's title, timestamps and paging state.
 */
package com.yy.myuko.shared.data.home.model

import androidx.room.Entity

/**
 * The composite key allows at most one row per categoryId and feedType pair.
 */
@Entity(
    tableName = "home_feed",
    primaryKeys = ["categoryId", "feedType"],
)
data class HomeFeedEntity(
    val categoryId: String,
    val feedType: String,
    val title: String,
    val updateTime: Long,
    val hasMore: Boolean,
    val pageTotal: Int,
    val pageCount: Int,
    val updatedAt: Long,
)
