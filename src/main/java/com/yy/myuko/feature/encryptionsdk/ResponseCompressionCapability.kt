/*
 * Turns the bytes from nativeSdkCompressCaps into a value: an empty array yields NONE, otherwise
 * the first byte is a bit set and every later byte becomes one zstd dictionary id.
 */
package com.yy.myuko.feature.encryptionsdk

import com.yy.myuko.feature.encryptionsdk.bridge.nativeSdkCompressCaps

data class ResponseCompressionCapability(
    val deflate: Boolean,
    val zstd: Boolean,
    val zstdDictIds: List<Long>,
) {
    companion object {
        val NONE = ResponseCompressionCapability(false, false, emptyList())

        fun current(): ResponseCompressionCapability {
            val caps = nativeSdkCompressCaps()
            if (caps.isEmpty()) {
                return NONE
            }
            // Bit 0 is deflate and bit 1 is zstd, so caps [0x03, 0x07] gives both flags true and
            // ids [7].
            val flags = caps[0].toInt() and 0xFF
            return ResponseCompressionCapability(
                deflate = (flags and 0x01) != 0,
                zstd = (flags and 0x02) != 0,
                zstdDictIds = caps.asList().drop(1).map { (it.toInt() and 0xFF).toLong() },
            )
        }
    }
}
