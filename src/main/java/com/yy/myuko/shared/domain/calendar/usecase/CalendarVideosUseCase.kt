/*
 * Fetches one page of a day's calendar, page 1 by default, and maps repository errors into
 * CalendarVideosError.Generic.
 */
package com.yy.myuko.shared.domain.calendar.usecase

import arrow.core.Either
import com.yy.myuko.business.base.error.mapLeftGenericError
import com.yy.myuko.shared.domain.calendar.CalendarRepository
import com.yy.myuko.shared.domain.calendar.error.CalendarVideosError
import com.yy.myuko.shared.domain.calendar.model.CalendarVideoDataResult

/** One page of the update calendar for a day. */
class CalendarVideosUseCase(private val repository: CalendarRepository) {
    suspend operator fun invoke(playDate: String, page: Int = 1): Either<CalendarVideosError, CalendarVideoDataResult> =
        repository.getCalendarVideos(playDate, page)
            .mapLeftGenericError()
            .mapLeft { CalendarVideosError.Generic(it) }
}
