package com.yy.myuko.shared.presentation.screen.calendar

import androidx.compose.runtime.Immutable

/**
 * 单个 day tab 的状态：分段影片、频道、分页与加载/缓存/刷新标记。
 */
@Immutable
data class CalendarDayState(
    /**
     * 按时间分段的影片列表（`(timeLabel, films)` 形式）。
     */
    val filmGroups: List<CalendarScheduleGroupUiModel> = emptyList(),
    val channels: List<CalendarChannelUiModel> = emptyList(),
    val isChannelDataAvailable: Boolean = true,
    val errorMessage: String? = null,
    val loaded: Boolean = false,
    val pageIndex: Int = 0,
    val totalPages: Int = 0,
    val isLoadingMore: Boolean = false,
    val isFromCache: Boolean = false,
    val refreshFailed: Boolean = false,
)
