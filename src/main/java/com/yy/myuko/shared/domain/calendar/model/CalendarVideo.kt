/*
 * Immutable model of one calendar video entry: display text, channel and category data, quality
 * and VIP flags, and the user's favorite and subscription state.
 */
package com.yy.myuko.shared.domain.calendar.model

data class CalendarVideo(
    val id: String,
    val name: String,
    val coverUrl: String,
    val episodeNum: String,
    val updateDesc: String,
    val channelId: String,
    val categoryName: String,
    val typeItemNames: List<String>,
    val quality: String,
    val isVip: Boolean,
    val isFavorite: Boolean,
    val isSubscribed: Boolean,
    val subTitle: String,
    val description: String,
    val year: Int,
    val area: String,
)
