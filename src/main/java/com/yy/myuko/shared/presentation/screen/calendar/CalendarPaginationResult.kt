/*
 * Bundles one page-load outcome with its page index and the login and account-session values it is
 * tagged with.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import arrow.core.Either
import com.yy.myuko.shared.domain.calendar.error.CalendarVideosError
import com.yy.myuko.shared.domain.calendar.model.CalendarVideoDataResult

/**
 * The result holds either a calendar videos error or the loaded video data.
 */
internal data class CalendarPaginationResult(
    val index: Int,
    val isLoggedIn: Boolean,
    val accountUserId: String?,
    val accountSessionGeneration: Long,
    val result: Either<CalendarVideosError, CalendarVideoDataResult>,
)
