/*
 * UI types for the calendar screen: channel tabs, the one-shot message effect, and a time style
 * with a single value.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import androidx.compose.runtime.Immutable

/** 日历页的频道页签。 */
@Immutable
data class CalendarChannelUiModel(
    val id: String,
    val name: String,
)

/** 日历页一次性效果。 */
sealed interface CalendarEffect {
    data class ShowMessage(val message: String) : CalendarEffect
}

/** 排期时间的显示样式;首个提交只用到 [None]。 */
enum class CalendarTimeStyle { None }
