/*
 * Turns a server pending item into a PhoneConfirmRequest, cleaning its display text and
 * normalising its timestamps. toRequest keeps the trimmed id and passes deviceName and ipRegion
 * through sanitizePhoneConfirmText, capped at 20 chars. That function first strips format
 * characters, then turns control and line-separator characters into spaces, trims the result and
 * clips it. Both timestamps go through toEpochMillisOrNull.
 */
package com.yy.myuko.shared.data.phoneconfirm.api

import co.touchlab.kermit.Logger
import com.yy.myuko.shared.domain.phoneconfirm.model.PhoneConfirmRequest
import com.yy.myuko.shared.domain.phoneconfirm.model.PhoneConfirmType
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.time.Instant

/** 仅 login 且 deviceName/ipRegion 都缺失 → 丢弃该请求（打 warn）；requestId 为空或 type 无法识别也丢弃。 */
internal fun PhoneConfirmPendingItem.toRequest(): PhoneConfirmRequest? {
    val id = requestId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val type = PhoneConfirmType.fromWire(type) ?: return null
    val device = sanitizePhoneConfirmDeviceName(deviceName)
    val ip = sanitizePhoneConfirmIpRegion(ipRegion)
    if (type == PhoneConfirmType.Login && device == null && ip == null) {
        phoneConfirmLog.w { "phone.confirm.pending drop login request=$id: no deviceName and no ipRegion" }
        return null
    }
    // Blank createdAt text becomes null, and createdAt is also kept as parsed millis. Choices that
    // don't parse as integers after trimming are silently dropped, e.g. ["1"," 2 ","x"] gives
    // [1,2].
    return PhoneConfirmRequest(
        requestId = id,
        type = type,
        deviceName = device,
        ipRegion = ip,
        createdAt = createdAt?.content?.takeIf { it.isNotBlank() },
        createdAtMillis = createdAt?.toEpochMillisOrNull(),
        expiresAtMillis = expiresAt?.toEpochMillisOrNull(),
        choices = choices.orEmpty().mapNotNull { it.content.trim().toIntOrNull() },
    )
}

/** 去除双向控制符、零宽字符等格式字符（含代理对组成的 tag 字符）。 */
private fun removePhoneConfirmFormatChars(input: String): String {
    return buildString(input.length) {
        var index = 0
        while (index < input.length) {
            val char = input[index]
            val next = input.getOrNull(index + 1)
            if (char.isHighSurrogate() && next != null && next.isLowSurrogate()) {
                // The pair is decoded to one code point, e.g. U+DB40 U+DC41: 0x340 shl 10 is
                // 0xD0000, plus 0x10000 plus 0x41 gives 0xE0041, a tag character, so both units
                // are skipped.
                val codePoint = 0x10000 + ((char.code - 0xD800) shl 10) + (next.code - 0xDC00)
                if (!codePoint.isPhoneConfirmFormatCodePoint()) {
                    append(char)
                    append(next)
                }
                // Skips the low surrogate so it isn't checked again as a lone char.
                index += 2
                continue
            }
            if (!char.isPhoneConfirmFormatChar()) append(char)
            index += 1
        }
    }
}

private fun Char.isPhoneConfirmFormatChar(): Boolean {
    return this in '\u202A'..'\u202E' ||
        this in '\u2066'..'\u2069' ||
        this == '\u200E' ||
        this == '\u200F' ||
        this in '\u200B'..'\u200D' ||
        this == '\u2060' ||
        this == '\uFEFF' ||
        category == CharCategory.FORMAT
}

private fun Int.isPhoneConfirmFormatCodePoint(): Boolean = this in 0xE0000..0xE007F

internal fun sanitizePhoneConfirmDeviceName(deviceName: String?): String? =
    sanitizePhoneConfirmText(deviceName, maxChars = 20)

internal fun sanitizePhoneConfirmIpRegion(ipRegion: String?): String? =
    sanitizePhoneConfirmText(ipRegion, maxChars = 20)

/**
 * Returns null for null input or input that is only whitespace, control or format characters.
 */
internal fun sanitizePhoneConfirmText(raw: String?, maxChars: Int): String? {
    val clean = raw
        ?.let { removePhoneConfirmFormatChars(it) }
        ?.map { char ->
            when {
                // Replacing rather than deleting keeps words separated; isISOControl also turns
                // tabs into spaces.
                char == '\r' || char == '\n' || char.isISOControl() -> ' '
                char == '\u2028' || char == '\u2029' -> ' '
                else -> char
            }
        }
        ?.joinToString("")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: return null
    // Length counts UTF-16 units, not code points.
    if (clean.length <= maxChars) return clean
    val clipped = clean
        .take(maxChars)
        .let { partial -> if (partial.last().isHighSurrogate()) partial.dropLast(1) else partial }
        .trimEnd()
    return clipped.takeIf { it.isNotEmpty() }
}

/** 数值小于 10^12 视为秒并换算为毫秒；非数值则按 ISO 时间解析。 */
internal fun JsonPrimitive.toEpochMillisOrNull(): Long? {
    val numeric = longOrNull ?: content.trim().toLongOrNull()
    // 1_700_000_000 is treated as seconds and becomes 1_700_000_000_000; values at or above 10^12
    // are kept as millis.
    if (numeric != null) return if (numeric >= 1_000_000_000_000L) numeric else numeric * 1_000L
    // ISO text that fails to parse yields null instead of throwing.
    return runCatching {
        Instant.parse(content.trim()).toEpochMilliseconds()
    }.getOrNull()
}

private val phoneConfirmLog = Logger.withTag("PhoneConfirm")
