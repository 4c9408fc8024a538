/*
 * Turns subscription feed data into display text: an episode-progress label with the episode
 * number highlighted, an optional player line code, a heading for each date group and a time label
 * for each item. Both date functions read the current day in one fixed business time zone, so
 * "today" comes out the same on every device. The `now` parameter lets callers fix the clock.
 * Group headings come from formatSubscriptionBusinessDate. formatSubscriptionItemTime compares an
 * item's publish day with its group's day to choose between a full date, a relative age and a bare
 * clock time.
 */
package com.yy.myuko.shared.presentation.screen.subscription

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedItem

import kotlin.time.Clock

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/**
 * Shared by both date formatters so that the current day and publish times are converted in the
 * same zone before any comparison.
 */
private val SubscriptionBusinessTimeZone = TimeZone.of("Asia/Shanghai")

internal fun SubscriptionFeedItem.displayText(
    highlightColor: Color,
): AnnotatedString = buildAnnotatedString {
    // Branches are checked in order and the first match wins. For example, finished with
    // totalEpisode 12 and episodeTo 12 gives "全12集 · 已完结". Finished with totalEpisode 12 and
    // episodeTo 10 falls through to the third branch, giving "更新至10集". Unfinished with episodeTo 0
    // gives "有更新".
    when {
        isFinished && totalEpisode > 0 && episodeTo == totalEpisode -> {
            append("全")
            withStyle(SpanStyle(color = highlightColor)) {
                append(totalEpisode.toString())
            }
            append("集 · 已完结")
        }

        isFinished && totalEpisode <= 0 -> {
            append("已完结")
        }

        episodeTo > 0 -> {
            append("更新至")
            withStyle(SpanStyle(color = highlightColor)) {
                // Pads to at least two digits, so 5 shows as "05" and 123 stays "123".
                append(episodeTo.toString().padStart(2, '0'))
            }
            append("集")
        }

        // Reached only when the item is finished, totalEpisode is positive, episodeTo differs from
        // it and episodeTo is not positive.
        isFinished -> {
            append("已完结")
        }

        else -> {
            append("有更新")
        }
    }
}

/**
 * Blank or whitespace-only line ids become null, so callers get either a usable code or nothing.
 */
internal fun SubscriptionFeedItem.effectivePlayerCode(): String? =
    effectiveLineId.takeIf { it.isNotBlank() }

internal fun formatSubscriptionBusinessDate(
    date: String,
    now: kotlin.time.Instant = Clock.System.now(),
): String {
    // Input that LocalDate.parse rejects is shown unchanged instead of throwing.
    val itemDate = runCatching { LocalDate.parse(date) }.getOrNull() ?: return date
    val today = now.toLocalDateTime(SubscriptionBusinessTimeZone).date
    // Relative to the current day: one day back gives 昨天 and two days back gives 前天. Every other
    // day, including future ones, gives an unpadded "M月d日". A year prefix is added only when the
    // year differs from the current year.
    return when (itemDate) {
        today -> "今天"
        today.plus(DatePeriod(days = -1)) -> "昨天"
        today.plus(DatePeriod(days = -2)) -> "前天"
        else -> if (itemDate.year == today.year) {
            "${itemDate.month.number}月${itemDate.day}日"
        } else {
            "${itemDate.year}年${itemDate.month.number}月${itemDate.day}日"
        }
    }
}

internal fun formatSubscriptionItemTime(
    epochMillis: Long,
    groupDate: String,
    now: kotlin.time.Instant = Clock.System.now(),
): String {
    val instant = kotlin.time.Instant.fromEpochMilliseconds(epochMillis)
    val publishTime = instant.toLocalDateTime(SubscriptionBusinessTimeZone)
    val today = now.toLocalDateTime(SubscriptionBusinessTimeZone).date
    // Hours and minutes are zero-padded, so 9:05 renders as "09:05".
    val timeText = "${publishTime.hour.toString().padStart(2, '0')}:" +
        publishTime.minute.toString().padStart(2, '0')

    // If groupDate does not parse, displayDate is null and the check below is always true, so the
    // item always gets the absolute date form.
    val displayDate = runCatching { LocalDate.parse(groupDate) }.getOrNull()
    // An item listed under a day other than its own publish day shows its full date and time. The
    // year is shown only when it differs from the current year.
    if (publishTime.date != displayDate) {
        val dateText = "${publishTime.date.month.number}月${publishTime.date.day}日"
        return if (publishTime.date.year == today.year) {
            "$dateText $timeText"
        } else {
            "${publishTime.date.year}年$dateText $timeText"
        }
    }

    val elapsed = now - instant
    return when {
        // The relative age applies only in today's group and only when the publish time is not in
        // the future. For example, 90 minutes ago gives inWholeMinutes 90 and inWholeHours 1,
        // which renders as "1 小时前". Older groups and future timestamps fall back to the plain
        // HH:mm text.
        displayDate == today && !elapsed.isNegative() -> when {
            elapsed.inWholeMinutes < 1L -> "刚刚"
            elapsed.inWholeHours < 1L -> "${elapsed.inWholeMinutes} 分钟前"
            else -> "${elapsed.inWholeHours} 小时前"
        }
        else -> timeText
    }
}
