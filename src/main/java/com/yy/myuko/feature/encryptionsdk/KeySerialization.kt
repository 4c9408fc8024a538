/*
 * Encodes and decodes a list of byte arrays as back-to-back entries, each a 2-byte big-endian
 * length followed by that many bytes; the two functions round-trip keys up to 65535 bytes.
 */
package com.yy.myuko.feature.encryptionsdk

/**
 * Parse a length-prefixed binary key list.
 *
 * Expected input layout:
 * `[2-byte big-endian length][key bytes] ...`
 */
fun deserializeKeys(data: ByteArray): List<ByteArray> {
    val keys = ArrayList<ByteArray>()
    var pos = 0
    // Parsing stops with fewer than two bytes left, and an entry whose length runs past the end
    // stops it too, so a truncated tail is dropped without an error.
    while (pos + 2 <= data.size) {
        // Example: bytes 0x01 0x02 give length 258.
        val len = ((data[pos].toInt() and 0xFF) shl 8) or (data[pos + 1].toInt() and 0xFF)
        pos += 2
        if (pos + len > data.size) break
        keys.add(data.copyOfRange(pos, pos + len))
        pos += len
    }
    return keys
}

/**
 * Serialize key segments using a compact length-prefixed binary layout.
 *
 * Output layout:
 * `[2-byte big-endian length][key bytes] ...`
 */
fun serializeKeys(keys: List<ByteArray>): ByteArray {
    // Each key costs 2 + size bytes, so keys of 3 and 0 bytes give 7.
    var totalLen = keys.fold(0) { acc, k -> acc + 2 + k.size }
    val out = ByteArray(totalLen)
    var pos = 0
    for (k in keys) {
        out[pos++] = ((k.size shr 8) and 0xFF).toByte()
        out[pos++] = (k.size and 0xFF).toByte()
        k.copyInto(out, pos)
        pos += k.size
    }
    return out
}
