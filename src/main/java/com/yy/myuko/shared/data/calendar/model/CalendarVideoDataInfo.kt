/*
 * A serializable day of calendar entries whose missing fields default to empty values.
 */
package com.yy.myuko.shared.data.calendar.model

import kotlinx.serialization.Serializable

@Serializable
data class CalendarVideoDataInfo(
    val playDate: String = "",
    val updateTime: String = "",
    val videoCalendarData: List<CalendarVideoInfo> = emptyList()
)
