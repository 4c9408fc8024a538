/*
 * Calendar video errors; Generic wraps a GenericError and takes its message as this error's
 * message.
 */
package com.yy.myuko.shared.domain.calendar.error

import com.yy.myuko.business.base.error.GenericError

sealed class CalendarVideosError(
    val message: String,
) {
    data class Generic(val error: GenericError) : CalendarVideosError(error.message)
}
