package com.yy.myuko.shared.data.calendar.model

import com.yy.myuko.business.base.data.PageInfoApi
import kotlinx.serialization.Serializable

/**
 * The calendar answer: one entry per play date. A null [channels] marks a single-date answer.
 */
@Serializable
data class CalendarVideoResponseData(
    val data: List<CalendarVideoDataInfo> = emptyList(),
    val channels: List<CalendarChannelInfo>? = null,
    val pageinfo: PageInfoApi? = null,
)
