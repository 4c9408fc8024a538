@file:OptIn(UnstableApi::class)

package com.yy.myuko.feature.videoplayer.player

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi

/** 仅对总读取量恰 32B 且 URI 以 `.key` 结尾（不区分大小写）的响应做 key 长度兼容改写。 */
internal fun shouldNormalizeNonStandardHlsKey(dataSpecUri: String?, totalBytesRead: Long): Boolean =
    totalBytesRead == 32L &&
        dataSpecUri?.endsWith(".key", ignoreCase = true) == true

private fun isAsciiHexDigit(b: Byte): Boolean {
    // Negative bytes sign-extend to chars near U+FF80, outside every range below, so they fail.
    val c = b.toInt().toChar()
    // Only the 22 ASCII hex characters pass, in either case.
    return c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'
}

/**
 * HLS 解密 key 长度兼容：key 恰 32B 且全是 ASCII hex 字符时取前 16B，
 * 否则原样返回。
 */
internal fun normalizeNonStandardHlsKey(key: ByteArray): ByteArray =
    if (key.size == 32 &&
        key.all { isAsciiHexDigit(it) }
    ) key.copyOf(16) else key
