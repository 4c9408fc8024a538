/*
 * Room table row for one video in a home feed, tied to its feed row by categoryId and feedType.
 */
package com.yy.myuko.shared.data.home.model

import androidx.room.Entity

/**
 * Adding position to the key gives each feed one row per slot, so a feed can hold many videos.
 */
@Entity(
    tableName = "home_feed_video",
    primaryKeys = ["categoryId", "feedType", "position"],
)
data class HomeFeedVideoEntity(
    val categoryId: String,
    val feedType: String,
    val position: Int,
    val videoId: Long,
    val posterUrl: String,
    val playCount: Int,
    val tags: String,
    val badgeTagId: String?,
    val badgeTagName: String?,
    val badgeLevelId: String?,
)
