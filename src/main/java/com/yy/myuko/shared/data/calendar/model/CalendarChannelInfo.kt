/*
 * A serializable channel entry whose fields default to empty or zero.
 */
package com.yy.myuko.shared.data.calendar.model

import kotlinx.serialization.Serializable

@Serializable
data class CalendarChannelInfo(
    val channelId: String = "",
    val name: String = "",
    val count: Int = 0
)
