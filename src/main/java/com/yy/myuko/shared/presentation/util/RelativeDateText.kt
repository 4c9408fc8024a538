/*
 * Turns an epoch-millisecond timestamp into short Chinese relative text; the no-argument overload
 * uses the server-corrected clock as now.
 */
package com.yy.myuko.shared.presentation.util

import com.yy.myuko.shared.data.clock.serverCorrectedNowMs
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.format
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char
import kotlinx.datetime.toLocalDateTime

private val MonthDayFormat = LocalDateTime.Format {
    monthNumber(Padding.ZERO)
    char('-')
    day(Padding.ZERO)
}

private val YearMonthDayFormat = LocalDateTime.Format {
    yearTwoDigits(2000)
    char('-')
    monthNumber(Padding.ZERO)
    char('-')
    day(Padding.ZERO)
}

fun Long.toRelativeDateText(
    now: Instant,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): String {
    val target = Instant.fromEpochMilliseconds(this)
    val diff = now - target
    // A future timestamp makes diff negative, so it also reads as "just now".
    if (diff < 1.minutes) return "刚刚"
    if (diff < 1.hours) return "${diff.inWholeMinutes} 分钟前"

    val targetDate = target.toLocalDateTime(timeZone)
    val nowDate = now.toLocalDateTime(timeZone)
    // This counts calendar days in the given zone, not 24-hour spans: 22:00 yesterday to 01:00
    // today is one day, giving "yesterday".
    val daysBetween = targetDate.date.daysUntil(nowDate.date)

    return when {
        // On the same calendar day it shows whole hours, so 90 minutes ago gives 1.
        daysBetween <= 0 -> "${diff.inWholeHours} 小时前"
        daysBetween == 1 -> "昨天"
        daysBetween == 2 -> "前天"
        daysBetween <= 7 -> "${daysBetween}天前"
        targetDate.year != nowDate.year -> targetDate.format(YearMonthDayFormat)
        else -> targetDate.format(MonthDayFormat)
    }
}

fun Long.toRelativeDateText(): String {
    return toRelativeDateText(Instant.fromEpochMilliseconds(serverCorrectedNowMs()))
}
