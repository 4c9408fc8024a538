package com.yy.myuko.api.secure.encryption

/**
 * 内部规范化方法：把路径里纯数字的段落以及长度 >= 20 的段落替换为 `*`，避免把 ID / hash 等
 * 写入上报端。只取 query 之前的部分参与匹配。空白段保留，按 `/` 拼接。
 */
internal fun normalizeApiPath(path: String): String =
    path.substringBefore('?')
        .split('/')
        .joinToString("/") { seg ->
            when {
                seg.isEmpty() -> seg
                seg.all { it.isDigit() } -> "*"
                seg.length < 20 -> seg
                else -> "*"
            }
        }

/**
 * UTF-8 字节大小，避免为单次事件分配 ByteArray。
 */
internal fun utf8Size(s: String): Long {
    var bytes = 0L
    var i = 0
    while (i < s.length) {
        val c = s[i]
        bytes += when {
            c.code < 0x80 -> 1
            c.code < 0x800 -> 2
            c.isHighSurrogate() -> {
                // A valid surrogate pair is one 4-byte code point, so its low half is skipped; a
                // lone high surrogate counts 3.
                if (i + 1 < s.length && s[i + 1].isLowSurrogate()) {
                    i++
                    4
                } else 3
            }
            else -> 3
        }
        i++
    }
    return bytes
}
