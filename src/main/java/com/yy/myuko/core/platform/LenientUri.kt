/*
 * Retries java.net.URI parsing after percent-encoding the characters it rejects.
 * escapeIllegalUriChars walks the string once and uses pathStart to find where the authority ends,
 * so brackets, as in IPv6 hosts, stay literal there. lenientUriOrNull tries the raw string first
 * and the escaped one only when that fails.
 */
package com.yy.myuko.core.platform

import java.net.URI

/**
 * 宽容 URI:`URI(String)` 抛错时转义非法字符后重试。
 * 方括号只在路径部分起转义,authority 中的保留;非 %XY 形式的裸 % 转义为 %25。
 */
fun escapeIllegalUriChars(uri: String): String {
    val out = StringBuilder(uri.length + 8)
    val authorityEnd = pathStart(uri)
    var i = 0
    while (i < uri.length) {
        val c = uri[i]
        val inputIndex = i
        i += 1
        val illegal = c in " |^`{}<>\"\\" ||
            c.code < 0x20 || c.code == 0x7F ||
            (c in "[]" && inputIndex >= authorityEnd)
        when {
            // "%4" at the end, or "%zz", becomes "%254" or "%25zz". A valid "%2F" is copied
            // unchanged.
            c == '%' && (!uri.getOrNull(i).isHexDigit() || !uri.getOrNull(i + 1).isHexDigit()) ->
                out.append("%25") // 裸 % 转义
            // Every character flagged here is below 0x80, so it yields a single byte; for example,
            // '|' becomes %7C.
            illegal -> c.toString().toByteArray(Charsets.UTF_8).forEach {
                out.append('%').append("%02X".format(it.toInt() and 0xFF))
            }
            else -> out.append(c)
        }
    }
    return out.toString()
}

private fun Char?.isHexDigit() = this != null && (this in '0'..'9' || this in 'a'..'f' || this in 'A'..'F')

/** 先按原样解析,失败则转义非法字符后再试;仍失败返回 null。 */
fun lenientUriOrNull(uri: String): URI? = runCatching { URI(uri) }.getOrNull() ?: runCatching { URI(escapeIllegalUriChars(uri)) }.getOrNull()

private fun pathStart(input: String): Int {
    val schemeEnd = input.indexOf(':')
    val authorityStart = when {
        input.startsWith("//") -> 2
        schemeEnd > 0 && input.startsWith("//", schemeEnd + 1) && input.substring(0, schemeEnd).all { it.isLetterOrDigit() || it in "+.-" } -> schemeEnd + 3
        else -> return 0
    }
    val pathStart = input.indexOfAny(charArrayOf('/', '?', '#'), authorityStart)
    return if (pathStart >= 0) pathStart else input.length
}
