/*
 * Formats platform notices for display. It decides whether a notice is unread or HTML, turns its
 * content into plain text for summaries, and renders effectiveTime as a relative list label or a
 * fixed detail-page timestamp. Both time formatters use one lenient parser that returns null for
 * unparsable input. On such input the list formatter returns null and the detail formatter falls
 * back to the trimmed raw text, so neither throws.
 */
package com.yy.myuko.shared.presentation.screen.platformnotice

import com.yy.myuko.shared.domain.notice.html.looksLikeNoticeHtml
import com.yy.myuko.shared.domain.notice.html.noticeHtmlToPlainText
import com.yy.myuko.shared.domain.notice.model.Notice
import com.yy.myuko.shared.domain.notice.model.NoticeContentType
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Returns true if at least one notice is unread, and false for an empty list.
 */
fun List<Notice>.hasAnyUnread(
    localReadIds: Set<String>,
): Boolean = any {
    it.isUnread(localReadIds)
}

/**
 * A notice is treated as HTML when its type is Other, even with no markup in it, or when its
 * content looks like HTML whatever its type.
 */
fun Notice.isHtml(): Boolean = contentType == NoticeContentType.Other || looksLikeNoticeHtml(content)

/**
 * Read state comes from two sources, so either the server flag or a locally stored id is enough to
 * mark a notice read.
 */
fun Notice.isUnread(
    localReadIds: Set<String>,
): Boolean = !isRead && id !in localReadIds

/**
 * Zero-pads to two digits, for example 7 becomes "07"; longer numbers stay unchanged.
 */
private fun Int.pad2(): String = "$this".padStart(2, '0')

/** 解析 effectiveTime，形如 `yyyy-MM-ddTHH:mm:ss` 或以空格代替 `T` 的等价格式。 */
private fun parseEffectiveTime(raw: String): LocalDateTime? =
    runCatching { LocalDateTime.parse(raw.trim().replace(' ', 'T')) }.getOrNull()

/**
 * 列表时间：一分钟内显示「刚刚」；一小时内显示「N分钟前」；今天仅「HH:mm」；昨天带「昨天 」；今年带月日；否则带年份。
 */
fun platformNoticeListTimeText(
    effectiveTime: String,
    now: Instant = Clock.System.now(),
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): String? {
    val local = parseEffectiveTime(effectiveTime) ?: return null
    val past = local.toInstant(timeZone)
    // A future effectiveTime gives a negative difference, so minutes is below 1 and the label
    // falls into the under-a-minute case.
    val diff = now - past
    val minutes = diff.inWholeMinutes
    if (minutes < 1) return "\u521a\u521a"
    if (minutes < 60) return "${minutes}\u5206\u949f\u524d"
    // today uses the same time zone as local, so day checks compare calendar dates. For example,
    // 23:30 seen at 01:00 is over an hour old and reads as yesterday.
    val today = now.toLocalDateTime(timeZone).date
    val hhMm = "${local.hour.pad2()}:${local.minute.pad2()}"
    return when {
        local.date == today -> hhMm
        // Comparing epoch days handles month and year boundaries, so Dec 31 counts as yesterday on
        // Jan 1.
        local.date.toEpochDays() == today.toEpochDays() - 1L -> "\u6628\u5929 $hhMm"
        local.year == today.year ->
            "${local.monthNumber}\u6708${local.dayOfMonth}\u65E5 $hhMm"
        else ->
            "${local.year}\u5E74${local.monthNumber}\u6708${local.dayOfMonth}\u65E5 $hhMm"
    }
}

/** 摘要用：HTML 转成纯文本并把 nbsp 换成空格；其余内容去掉首尾空白。 */
fun platformNoticePlainText(notice: Notice): String =
    if (notice.isHtml()) {
        // Non-breaking spaces become plain spaces so summaries wrap and trim like ordinary text.
        noticeHtmlToPlainText(notice.content).replace('\u00A0', ' ')
    } else {
        notice.content.trim()
    }

/** 详情页：固定 `yyyy年M月d日 HH:mm`。 */
fun platformNoticePublishText(effectiveTime: String): String {
    val local = parseEffectiveTime(effectiveTime) ?: return effectiveTime.trim()
    return "${local.year}\u5E74${local.monthNumber}\u6708${local.dayOfMonth}\u65E5 " +
        "${local.hour.pad2()}:${local.minute.pad2()}"
}
