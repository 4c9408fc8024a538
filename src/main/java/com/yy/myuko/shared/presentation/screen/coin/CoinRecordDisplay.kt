/*
 * Turns raw coin-record fields into display text: remarks lose internal keys in parentheses, and
 * server timestamps become device-local "yyyy-MM-dd HH:mm:ss" strings.
 */
package com.yy.myuko.shared.presentation.screen.coin

import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char

/** 无时区本地时间所采用的服务端时区（中国标准时间）。 */
private val CoinRecordServerTimeZone = TimeZone.of("Asia/Shanghai")
private val CoinRecordTimeFormat: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
    year(); char('-'); monthNumber(); char('-'); day()
    char(' '); hour(); char(':'); minute(); char(':'); second()
}

/**
 * Matches a lowercase key in ASCII or full-width parentheses, along with any spaces before it.
 */
private val InternalKeyInParens = Regex("\\s*[(（][a-z][a-z0-9_]*[)）]")
/**
 * Matches from the start a type name carrying such a key and ending in an ASCII or full-width
 * colon, e.g. "Bonus (daily_sign): login reward" becomes "login reward".
 */
private val TypeNameWithKeyPrefix = Regex("^[^:：]*[(（][a-z][a-z0-9_]*[)）]\\s*[:：]\\s*")

/**
 * 金币流水展示标题：去掉 remark 里括号内的内部业务键与带 key 的类型名前缀；
 * 结果为空时退回 typeName，再退回原 remark。
 */
internal fun coinRecordDisplayTitle(remark: String, typeName: String): String {
    // The prefix is removed first, since removing the keys first would leave a bare name and
    // colon.
    val stripped = remark
        .replaceFirst(TypeNameWithKeyPrefix, "")
        .replace(InternalKeyInParens, "")
        .trim()
    return stripped.ifBlank { typeName.trim().ifBlank { remark } }
}

/**
 * 把服务端返回的时间字符串格式化为“YYYY-MM-DD HH:mm:ss”、跟随设备时区。
 * 兼容两种口径：带时区偏移的瞬时时间（如 `...+08:00`）与无时区的本地时间
 * （按 [CoinRecordServerTimeZone] 解释，即中国标准时间）。
 * 两种都解析失败时返回原串。
 */
internal fun formatCoinRecordTime(
    raw: String,
    deviceTimeZone: TimeZone = TimeZone.currentSystemDefault(),
    serverTimeZone: TimeZone = CoinRecordServerTimeZone,
): String {
    // Blank input returns unchanged before any parsing.
    if (raw.isBlank()) return raw
    // Instant.parse handles strings with an offset; otherwise the space is swapped for 'T' to suit
    // LocalDateTime.parse and read as Shanghai time, so a local 10:00:00 shows as 02:00:00 on a
    // UTC device.
    val instant =
        runCatching { Instant.parse(raw) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(raw.trim().replace(' ', 'T')).toInstant(serverTimeZone) }
                .getOrNull()
            ?: return raw
    return CoinRecordTimeFormat.format(instant.toLocalDateTime(deviceTimeZone))
}
