/*
 * Carries one video entry as a flat record: its list position and id, display text, nullable
 * episode, score and badge fields, and tags kept as a single string.
 */
package com.yy.myuko.shared.data.home.local

data class HomeCachedVideoRow(
    val position: Int,
    val videoId: Long,
    val title: String,
    val subTitle: String?,
    val coverUrl: String?,
    val posterUrl: String,
    val totalEpisodes: Int?,
    val currentEpisodes: Int?,
    val isFinished: Boolean?,
    val updateSchedule: String?,
    val customText: String?,
    val playCount: Int,
    val score: Double?,
    val tagsText: String,
    val badgeTagId: String?,
    val badgeTagName: String?,
    val badgeLevelId: String?,
)
