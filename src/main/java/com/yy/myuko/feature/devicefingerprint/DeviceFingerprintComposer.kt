/*
 * Turns hex text into bytes, reading each pair of characters as one byte with the first as the
 * high nibble.
 */
package com.yy.myuko.feature.devicefingerprint

/** 把 16 进制字符串解码成字节；非偶数长度或含非 hex 字符返回 null */
internal fun String.hexToByteArrayOrNull(): ByteArray? {
    if (length % 2 != 0) return null
    val out = ByteArray(length / 2)
    for (i in indices step 2) {
        val high = this[i].digitToIntOrNull(16) ?: return null
        val low = this[i + 1].digitToIntOrNull(16) ?: return null
        // For the pair "a3", high is 10 and low is 3, giving the byte 0xA3.
        out[i / 2] = ((high shl 4) or low).toByte()
    }
    return out
}
