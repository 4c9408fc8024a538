package com.yy.myuko.shared.presentation.screen.calendar

import androidx.compose.runtime.Immutable

/**
 * 追新单个时间分段的渲染模型：时间标签与该分段的影片列表。
 */
@Immutable
data class CalendarScheduleGroupUiModel(
    val timeLabel: String,
    val films: List<FilmUiModel>,
)
