package com.yy.myuko.shared.presentation.screen.scan

import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/** Server times without an offset are China Standard Time. */
private val PcScanServerTimeZone = TimeZone.of("Asia/Shanghai")
private val PcScanCreatedAtFormat: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
    year(); char('-'); monthNumber(); char('-'); day()
    char(' '); hour(); char(':'); minute()
}

/**
 * The creation time of a scan request as "YYYY-MM-DD HH:mm" in the device's time zone. The server
 * writes it as epoch seconds or milliseconds, an instant with an offset, or a local time; anything
 * else is shown as written.
 */
fun formatPcScanCreatedAt(
    raw: String,
    deviceTimeZone: TimeZone = TimeZone.currentSystemDefault(),
): String {
    val instant = parsePcScanCreatedAt(raw) ?: return raw
    return PcScanCreatedAtFormat.format(instant.toLocalDateTime(deviceTimeZone))
}

/** The creation time of a scan request in epoch milliseconds; null when missing or unreadable. */
fun pcScanCreatedAtMillis(raw: String?): Long? = raw?.let(::parsePcScanCreatedAt)?.toEpochMilliseconds()

private fun parsePcScanCreatedAt(raw: String): Instant? {
    val text = raw.trim()
    return text.toLongOrNull()?.let { n ->
        // Ten digits and fewer are seconds.
        if (n < 100_000_000_000L) Instant.fromEpochSeconds(n) else Instant.fromEpochMilliseconds(n)
    }
        ?: runCatching { Instant.parse(text) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(text.replace(' ', 'T')).toInstant(PcScanServerTimeZone) }.getOrNull()
}
