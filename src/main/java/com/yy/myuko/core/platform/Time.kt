package com.yy.myuko.core.platform

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char

/**
 * Month, day, hour and minute are zero-padded to two digits, so a four-digit year gives a fixed
 * 16-character string.
 */
private val yyyyMMdd: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
    year(); char('-'); monthNumber(); char('-'); day()
    char(' ')
    // No seconds field, so formatted times resolve only to the minute.
    hour(); char(':'); minute()
}

// Relative-time labels keyed by the offset in seconds (positive = past, negative = future)
private val DefaultFormatterWithRange = mapOf<LongRange, (Long) -> String>(
    LongRange(0, 1) to { "刚刚" },
    LongRange(0, 59) to { s -> "$s 秒前" },
    LongRange(-60, 0) to { s -> "${-s} 秒后" },
    LongRange(60, 60 * 60 - 1) to { s -> "${s / 60} 分钟前" },
    LongRange(-60 * 60, -60) to { s -> "${-s / 60} 分钟后" },
    LongRange(60 * 60, 24 * 60 * 60 - 1) to { s -> "${s / 60 / 60} 小时前" },
    LongRange(-24 * 60 * 60, -60 * 60 - 1) to { s -> "${-s / 60 / 60} 小时后" },

    LongRange(1 * 24 * 60 * 60, 2 * 24 * 60 * 60) to { s -> "${s / 60 / 60 / 24} 天前" },
    LongRange(-2 * 24 * 60 * 60, -1 * 24 * 60 * 60 - 1) to { s -> "${-s / 60 / 60 / 24} 天后" },
)

/**
 * Wall-clock time in milliseconds since the epoch.
 */
fun currentTimeMillis(): Long = System.currentTimeMillis()

/**
 * Formats [ms] as `mm:ss`, or `hh:mm:ss` when [maxMs] reaches an hour, so that a time and the
 * duration it belongs to show the same fields; a null [maxMs] (duration unknown) counts as [ms].
 * Negative values show as zero.
 */
fun formatDurationMs(ms: Long, maxMs: Long? = ms): String =
    (ms.coerceAtLeast(0L) / 1000L).formatSeconds((maxMs ?: ms) / 1000L)

/**
 * Formats these seconds as `mm:ss`, or `hh:mm:ss` when [maxSeconds] reaches an hour.
 */
fun Long.formatSeconds(maxSeconds: Long = this): String {
    val total = coerceAtLeast(0L)
    val hours = total / 3600L
    val minutes = total % 3600L / 60L
    val seconds = total % 60L
    fun Long.pad() = toString().padStart(2, '0')
    return if (maxSeconds >= 3600L || hours > 0L) "${hours.pad()}:${minutes.pad()}:${seconds.pad()}"
    else "${(total / 60L).pad()}:${seconds.pad()}"
}
