/*
 * One page of calendar video groups, with optional channels, the paging position and whether the
 * page came from cache.
 */
package com.yy.myuko.shared.domain.calendar.model

data class CalendarVideoDataResult(
    val videos: List<CalendarVideoData>,
    val channels: List<CalendarChannel>? = null,
    val pageIndex: Int = 1,
    val totalPages: Int = 1,
    val isFromCache: Boolean = false,
) {
    /**
     * False on the last page; for example, pageIndex 2 with totalPages 2 gives false.
     */
    val hasMore: Boolean get() = pageIndex < totalPages
}
