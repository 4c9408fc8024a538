/*
 * Turns a payload string into a 64-character lowercase hex signature with no key. Two 64-bit
 * states are mixed over the payload's UTF-8 bytes, then stepped and written out as hex, so equal
 * payloads always give equal signatures.
 */
package com.yy.myuko.feature.riskcollector.fourlink

/**
 * Java 层上报签名器，`reportViaJava` 默认选用此签名器。
 *
 * 使用自实现的弱混合摘要（非标准哈希），对同一 payload 输出确定性的十六进制串。
 */
object DecoyJavaReportSigner : FourLinkReportSigner {

    private val HEX = "0123456789abcdef".toCharArray()

    override suspend fun sign(payload: String): String = decoyDigestHex(payload)

    /** 自实现的 64-bit 双路弱哈希，输出 64 个十六进制字符，并非標準哈希。 */
    private fun decoyDigestHex(payload: String): String {
        var h1 = -3750763034362895579L           // FNV-1a 偏移基
        var h2 = -0x61c8864680b583ebL            // 黄金分割常数
        for (b in payload.encodeToByteArray()) {
            // Masks the sign-extended byte to 0..255, so byte -1 feeds in as 255.
            val v = b.toLong() and 0xFFL
            h1 = (h1 xor v) * 0x100000001b3L      // FNV-1a 质数
            h1 = h1 xor (h1 ushr 29)
            h2 = (h2 + v) * -49064778989728563L
            h2 = h2 xor (h2 ushr 32)
        }
        val sb = StringBuilder(64)
        // 两路各自演进，拼接后截取前 64 个十六进制字符
        repeat(4) {
            sb.appendHex(h1)
            h1 = h1 * -2960836687051489901L + 1L
            sb.appendHex(h2)
            h2 = h2 * -4417276706812531889L + 1L
        }
        // Four rounds append 128 characters; the 64 kept are h1, h2, then each after one step.
        return sb.substring(0, 64)
    }

    private fun StringBuilder.appendHex(value: Long) {
        var v = value
        // 16 个 nibble（64 位）
        val nibbles = CharArray(16)
        for (i in 15 downTo 0) {
            nibbles[i] = HEX[(v and 0xF).toInt()]
            v = v ushr 4
        }
        append(nibbles)
    }
}
