/*
 * Computes HMAC-SHA256 and converts between byte arrays and lowercase hex strings, two characters
 * per byte.
 */
package com.garlenex.player.internal

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {
    /**
     * Each thread keeps its own stateful Mac; hmacSha256 re-inits it with the given key on every
     * call.
     */
    private val threadLocalMac = ThreadLocal<Mac>()

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        val mac = threadLocalMac.get() ?: Mac.getInstance("HmacSHA256").also {
            threadLocalMac.set(it)
        }
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(data)
    }

    fun fromHex(hex: String): ByteArray {
        // Length is halved with rounding down, so an odd trailing character is ignored.
        val len = hex.length / 2
        val result = ByteArray(len)
        for (i in 0 until len) {
            result[i] = ((Character.digit(hex[i * 2], 16) shl 4) +
                    Character.digit(hex[i * 2 + 1], 16)).toByte()
        }
        return result
    }

    fun toHex(bytes: ByteArray): String {
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
