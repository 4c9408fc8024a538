package com.yy.myuko.shared.data.diagnostic

import io.ktor.http.Url
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Trim a string to [maxCharacters] Unicode code points without severing surrogate pairs.
 * Returns null when the source is null or the trimmed result is blank.
 */
fun String?.limited(maxCharacters: Int): String? {
    if (this == null) return null
    // A maxCharacters of zero or less yields an empty string, and so null.
    return takeCodePoints(maxCharacters).takeIf { it.isNotBlank() }
}

/**
 * Remove credential-shaped values from text that may reach logs, support packages, or reports.
 *
 * Replaces:
 * - Absolute `http(s)://...` URLs with `[url-host=<host>]`, or `[url]` when no host can be parsed.
 * - Authorization / proxy-authorization values (optionally prefixed by `Bearer`/`Basic`) with `[credential]`.
 * - Bare `bearer <token>` credentials with `[credential]`.
 * - Request/trace identifiers with `[request-id]`.
 */
fun String.sanitizeDiagnosticText(): String = this
    .replace(AbsoluteHttpUrlPattern) { match -> toSanitizedUrlReference(match.value) }
    .replace(AuthorizationPattern, "[credential]")
    .replace(BearerCredentialPattern, "[credential]")
    .replace(RequestIdPattern, "[request-id]")

/** Keep the first and last part of long diagnostic text without splitting surrogate pairs. */
fun String.truncateKeepingEnds(maxCharacters: Int, headRatio: Double = 0.7): String {
    require(headRatio in 0.0..1.0) { "headRatio 必须位于 0..1" }
    if (length <= maxCharacters) return this
    // The marker length grows with the digit count. For example, length 1000 and max 200 give a
    // 25-char marker, a budget of 175, a head of 122 and a tail of 53.
    val marker = "\n…[truncated ${length - maxCharacters} chars]…\n"
    val contentBudget = maxCharacters - marker.length
    require(contentBudget > 0) { "maxCharacters 过小，无法容纳省略标记" }
    val headCount = (contentBudget * headRatio).toInt()
    val headEnd = adjustedBoundary(headCount)
    // The tail size is taken from the adjusted headEnd, so a char dropped from the head goes to
    // the tail. Stepping back off a low surrogate can add one more.
    val tailStart = adjustedBoundary(length - (contentBudget - headEnd))
    return substring(0, headEnd) + marker + substring(tailStart)
}

fun String.takeCodePoints(maxCharacters: Int): String {
    var count = 0
    var index = 0
    while (index < length && count < maxCharacters) {
        // An unpaired surrogate counts as one code point.
        index += if (isHighSurrogatePairAt(index)) 2 else 1
        count++
    }
    return substring(0, index)
}

private fun String.adjustedBoundary(boundary: Int): Int =
    if (boundary in 1 until length && this[boundary].isLowSurrogate()) boundary - 1 else boundary

private fun String.isHighSurrogatePairAt(index: Int): Boolean =
    this[index].isHighSurrogate() && index + 1 < length && this[index + 1].isLowSurrogate()

private fun toSanitizedUrlReference(value: String): String {
    val host = runCatching { Url(value).host }
        .getOrNull()
        ?.takeIf(String::isNotBlank)
    return if (host != null) {
        "[url-host=$host]"
    } else {
        "[url]"
    }
}

/**
 * This pattern runs first, so a token in a URL's query disappears with the URL. Each match runs to
 * the next whitespace, trailing punctuation included.
 */
private val AbsoluteHttpUrlPattern = Regex("https?://\\S+", RegexOption.IGNORE_CASE)
private val AuthorizationPattern = Regex(
    "\\b(?:proxy-)?authorization\\s*[:=]\\s*(?:(?:bearer|basic)\\s+)?[^\\s,;]+",
    RegexOption.IGNORE_CASE,
)
private val BearerCredentialPattern = Regex("\\bbearer\\s+[^\\s,;]+", RegexOption.IGNORE_CASE)
private val RequestIdPattern = Regex(
    "\\b(?:x[-_]?request[-_]?id|request[-_]?id|trace[-_]?id)\\b\\s*[:=]\\s*[^\\s,;]+",
    RegexOption.IGNORE_CASE,
)
