/*
 * Orders popup notices by noticeTime, then by id. Ids compare numerically when both parse as Long
 * and as strings otherwise. isAfter applies the same order against a watermark. latestLimited uses
 * it to keep the five newest notices.
 */
@file:JvmName("SelectPopupNoticesUseCaseKt")

package com.yy.myuko.shared.domain.notice.usecase

import com.yy.myuko.shared.domain.notice.model.PopupNotice
import com.yy.myuko.shared.domain.notice.model.PopupNoticeWatermark
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

internal val domainPopupNoticeTimeComparator = Comparator<PopupNotice> { left, right ->
    compareValues(left.noticeTime, right.noticeTime)
        .takeIf { it != 0 }
        ?: compareDomainNoticeIds(left.id, right.id)
}

/**
 * If either id is not numeric, both compare as strings, so "10" sorts before "9a".
 */
private fun compareDomainNoticeIds(left: String, right: String): Int {
    val leftNumber = left.toLongOrNull()
    val rightNumber = right.toLongOrNull()
    return if (leftNumber != null && rightNumber != null) {
        compareValues(leftNumber, rightNumber)
    } else {
        left.compareTo(right)
    }
}

internal fun PopupNotice.isAfter(watermark: PopupNoticeWatermark): Boolean =
    noticeTime > watermark.noticeTime || (
        noticeTime == watermark.noticeTime && compareDomainNoticeIds(id, watermark.noticeId) > 0
    )

// Keeps the 5 latest notices, in their original order.
internal fun List<PopupNotice>.latestLimited(): List<PopupNotice> {
    if (size <= 5) return this
    // A descending sort of a copy picks the five newest ids. Filtering the receiver keeps its
    // original order.
    val keptIds = sortedWith(domainPopupNoticeTimeComparator.reversed())
        .take(5)
        .mapTo(mutableSetOf()) { it.id }
    return filter { it.id in keptIds }
}

/** 系统时区的今天，用于按天的弹窗频率。 */
internal fun currentPopupNoticeDate(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())
