package com.yy.myuko.shared.domain.calendar.model

/** 更新日历的频道。 */
data class CalendarChannel(
    val channelId: String,
    val name: String,
    val count: Int,
)
