/*
 * Parses a VIP expiry string into an Instant, trying an ISO-8601 instant first and otherwise a
 * local date-time in the system zone.
 */
package com.yy.myuko.shared.domain.welfare.model

import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * 解析 VIP 到期时刻字符串。先按 ISO-8601 时刻解析；
 * 失败再把空格换成 T，按无时区的本地日期时间以系统时区解释。均失败返回 null。
 */
fun parseVipExpireTime(raw: String?): Instant? {
    if (raw.isNullOrBlank()) return null
    // A successful parse returns from the function; a failure falls through to the next attempt.
    runCatching { return Instant.parse(raw) }
    return runCatching {
        LocalDateTime.parse(raw.replace(' ', 'T')).toInstant(TimeZone.currentSystemDefault())
    }.getOrNull()
}
