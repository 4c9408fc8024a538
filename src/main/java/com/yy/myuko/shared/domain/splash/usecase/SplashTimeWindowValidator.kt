/*
 * Decides whether a splash may be shown at a given moment. Any display type other than 2 always
 * passes, while type 2 passes only when both time bounds parse as UTC and the current millis fall
 * inside them, ends included.
 */
package com.yy.myuko.shared.domain.splash.usecase

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * 闪屏展示有效期校验（仅展示类型为 2 时校验时间窗，其他类型直接有效）。
 *
 * 时间窗为 "yyyy-MM-dd HH:mm:ss" 格式字符串，按 UTC 解析后与当前毫秒对比（含两端）。
 */
class SplashTimeWindowValidator {

    fun isDisplayable(
        displayType: Int,
        startUtc: String,
        endUtc: String,
        nowMillis: Long,
    ): Boolean {
        if (displayType != TIMED_DISPLAY_TYPE) return true
        val start = parseUtcMillis(startUtc) ?: return false
        val end = parseUtcMillis(endUtc) ?: return false
        // The range includes both ends: if start is 1000 and end is 2000, a now of 2000 passes and
        // 2001 fails. A start later than end always fails.
        return nowMillis in start..end
    }

    /** "yyyy-MM-dd HH:mm:ss" (UTC) → epoch 毫秒；解析失败返回 null。 */
    private fun parseUtcMillis(utc: String): Long? {
        return runCatching {
            // Swapping the space for 'T' gives the ISO form that LocalDateTime.parse accepts. Any
            // parse failure becomes null, which makes isDisplayable return false.
            LocalDateTime.parse(utc.trim().replace(' ', 'T'))
                .toInstant(TimeZone.UTC)
                .toEpochMilliseconds()
        }.getOrNull()
    }

    private companion object {
        private const val TIMED_DISPLAY_TYPE = 2
    }
}
