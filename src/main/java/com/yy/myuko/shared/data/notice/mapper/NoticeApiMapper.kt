/*
 * Converts notice API payloads into domain models. Regular notice lists and popup notice lists are
 * each mapped field by field, and each item goes through its own converter. Integer flags become
 * booleans. Content-type strings and push-frequency codes become enums, with a fallback constant
 * for unmatched values. The content-type helper is shared by both notice kinds.
 */
package com.yy.myuko.shared.data.notice.mapper

import com.yy.myuko.shared.data.notice.model.NoticeInfo
import com.yy.myuko.shared.data.notice.model.NoticeListData
import com.yy.myuko.shared.data.notice.model.PopupNoticeInfo
import com.yy.myuko.shared.data.notice.model.PopupNoticeListData
import com.yy.myuko.shared.domain.notice.model.Notice
import com.yy.myuko.shared.domain.notice.model.NoticeContentType
import com.yy.myuko.shared.domain.notice.model.NoticeListResult
import com.yy.myuko.shared.domain.notice.model.PopupNotice
import com.yy.myuko.shared.domain.notice.model.PopupNoticeList
import com.yy.myuko.shared.domain.notice.model.PopupNoticePushFrequency

/**
 * Items keep their order, and an empty list yields an empty list.
 */
internal fun NoticeListData.toDomain(): NoticeListResult =
    NoticeListResult(
        success = success,
        message = message,
        notices = notices.map { it.toDomain() },
        pageInfo = pageinfo,
    )

/**
 * The isRead flag becomes true only when it is exactly 1, so 0, 2 or any other value gives false.
 */
internal fun NoticeInfo.toDomain(): Notice =
    Notice(
        id = id,
        title = title,
        content = content,
        contentType = contentType.toNoticeContentType(),
        status = status,
        effectiveTime = effectiveTime,
        noticeType = noticeType,
        isRead = isRead == 1,
    )

/**
 * The match is exact and case-sensitive, so "Text" or "html" both become Other.
 */
private fun String.toNoticeContentType(): NoticeContentType =
    when (this) {
        "text" -> NoticeContentType.Text
        else -> NoticeContentType.Other
    }

internal fun PopupNoticeListData.toDomain(): PopupNoticeList =
    PopupNoticeList(
        firstOpen = firstOpen,
        notices = notices.map { it.toDomain() },
    )

/**
 * The isTop flag is converted with the same rule as isRead, while read is passed through as
 * received.
 */
private fun PopupNoticeInfo.toDomain(): PopupNotice =
    PopupNotice(
        id = id,
        title = title,
        content = content,
        contentType = contentType.toNoticeContentType(),
        isTop = isTop == 1,
        sortOrder = sortOrder,
        version = version,
        noticeTime = noticeTime,
        read = read,
        pushFrequency = pushFrequency.toPopupNoticePushFrequency(),
    )

/**
 * Only codes 2 and 3 have their own constants. Any other code, for example 1, 0 or 5, falls back
 * to OnChange.
 */
private fun Int.toPopupNoticePushFrequency(): PopupNoticePushFrequency =
    when (this) {
        2 -> PopupNoticePushFrequency.EveryOpen
        3 -> PopupNoticePushFrequency.DailyOnce
        else -> PopupNoticePushFrequency.OnChange
    }
