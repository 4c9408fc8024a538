package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.model.SignInCalendar
import com.yy.myuko.shared.domain.welfare.model.SignInDayInfo
import com.yy.myuko.shared.domain.welfare.model.SignInLadderMode
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

/**
 * Resets today's sign progress and per-day flags while keeping the day layout. In cycle mode
 * day numbers wrap into 1..7.
 */
fun SignInCalendar.asCrossDaySignInTemplate(continuousSignDays: Int): SignInCalendar =
    copy(
        todaySigned = false,
        continuousSignDays = continuousSignDays,
        days = days.map {
            it.copy(
                day = if (ladderMode == SignInLadderMode.Cycle && it.day > 0) {
                    ((it.day - 1) % 7) + 1
                } else {
                    it.day
                },
                isToday = false,
                isMakeup = false,
                doubled = false,
            )
        },
        todaySignCoin = null,
        makeupTargetDay = null,
        doubleCoin = null,
    )

/**
 * Streak carried over only when the snapshot was saved yesterday with today's sign done.
 */
internal fun SignInCalendar.crossDayCarriedSignDays(
    savedOn: LocalDate,
    today: LocalDate,
): Int {
    // A snapshot saved today, or two or more days ago, carries nothing over.
    return if (todaySigned && savedOn == today.minus(DatePeriod(days = 1))) {
        // A negative stored streak is clamped to 0.
        continuousSignDays.coerceAtLeast(0)
    } else {
        0
    }
}

internal fun List<SignInCellUi>.markTodayPendingConfirm(markTodayPending: Boolean): List<SignInCellUi> {
    // Returns the same list unchanged when marking is off.
    if (!markTodayPending) return this
    return map { cell ->
        if (cell.isToday) {
            cell.copy(isPendingConfirm = true)
        } else {
            cell
        }
    }
}
