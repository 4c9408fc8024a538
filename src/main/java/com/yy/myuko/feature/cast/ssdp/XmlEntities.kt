/*
 * Decodes XML entities in one left-to-right pass, copying ordinary characters and replacing each
 * recognised &name; with its text.
 */
package com.yy.myuko.feature.cast.ssdp

/** 解码 XML 中的命名实体与字符引用（超出 BMP 的码点转为代理项对）；无法识别的文本按原样保留。 */
internal fun decodeXmlEntities(input: String): String {
    // With no ampersand there is nothing to decode, so the input string itself is returned.
    if (!input.contains('&')) return input
    val out = StringBuilder(input.length)
    var index = 0
    while (index < input.length) {
        if (input[index] != '&') {
            out.append(input[index])
            index++
            continue
        }
        // If no semicolon follows, the & is copied literally and scanning moves to the next
        // character.
        val end = input.indexOf(';', startIndex = index + 1)
        if (end < 0) {
            out.append(input[index])
            index++
            continue
        }
        val name = input.substring(index + 1, end)
        val decoded = when (name) {
            "amp" -> "&"
            "lt" -> "<"
            "gt" -> ">"
            "quot" -> "\""
            "apos" -> "'"
            else -> {
                // 字符引用；超出允许范围（如单独的 surrogate）时为 null
                val code = when {
                    name.startsWith("#x") || name.startsWith("#X") -> name.substring(2).toLongOrNull(radix = 16)
                    name.startsWith('#') -> name.substring(1).toLongOrNull()
                    else -> null
                }?.takeIf {
                    // Only code points in these XML character ranges are accepted. Surrogates
                    // 0xD800–0xDFFF, 0xFFFE, 0xFFFF and values above 0x10FFFF yield null.
                    it in 0x9L..0xDL || it in 0x20L..0xD7FFL || it in 0xE000L..0xFFFDL || it in 0x10000L..0x10FFFFL
                }
                if (code == null) {
                    null
                } else if (code <= 0xFFFF) {
                    code.toInt().toChar().toString()
                } else {
                    // Example: &#x1F600; gives offset 0xF600 = 62976. 62976 / 1024 = 61, giving
                    // 0xD83D, and 62976 % 1024 = 512, giving 0xDE00.
                    val offset = (code - 0x10000L).toInt()
                    buildString(2) {
                        append((0xD800 + offset / 1024).toChar())
                        append((0xDC00 + offset % 1024).toChar())
                    }
                }
            }
        }
        if (decoded == null) {
            // For an unknown or invalid reference, only the & is emitted and scanning resumes
            // right after it, so the rest of the name is copied unchanged.
            out.append(input[index])
            index++
        } else {
            out.append(decoded)
            index = end + 1
        }
    }
    return out.toString()
}

/** Receiver form of [tagValue] used by the UPnP parsers. */
fun String.tagValue(tag: String): String? = tagValue(this, tag)
