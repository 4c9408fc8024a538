package com.yy.myuko.shared.data.calendar.model

import kotlinx.serialization.Serializable

/**
 * One video of a calendar day. Flags arrive as 0/1; missing keys decode to defaults.
 */
@Serializable
data class CalendarVideoInfo(
    val videoId: String = "",
    val videoName: String = "",
    val coverUrl: String = "",
    val episodeNum: String = "",
    val updateDesc: String = "",
    val channelId: String = "",
    val categoryId: String = "",
    val categoryName: String = "",
    val typeItemList: List<TypeItem> = emptyList(),
    val typeItemName: String = "",
    val quality: String = "",
    val isVip: Int = 0,
    val isFavorite: Int = 0,
    val isSubscribed: Int = 0,
    val subTitle: String = "",
    val description: String = "",
    val year: Int = 0,
    val area: String = "",
)
