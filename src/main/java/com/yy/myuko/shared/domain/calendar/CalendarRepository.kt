package com.yy.myuko.shared.domain.calendar

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.calendar.model.CalendarVideoDataResult

/** The update calendar. Implemented in the data layer. */
interface CalendarRepository {
    /** One page of the videos updated on [playDate], with the channels they fall into. */
    suspend fun getCalendarVideos(playDate: String, page: Int): Either<DomainError, CalendarVideoDataResult>
}
