/*
 * Splits a byte array into fixed-size chunks, encrypts each one with the given Chain, and writes a
 * 12-byte header followed by every encrypted chunk with a length prefix. The header holds the
 * 4-byte MAGIC, then the chunk size and the chunk count as big-endian ints. decrypt walks the same
 * layout and reads only the count at offset 8.
 */
package com.yy.myuko.feature.encryptionsdk.stream

import com.yy.myuko.feature.encryptionsdk.core.Chain

class ChunkEncryptor(
    private val chunkSize: Int = 65536,
) {
    init {
        require(chunkSize in 256..16777216) {
            "chunk size must be between 256 and 16777216"
        }
    }

    fun encrypt(data: ByteArray, chain: Chain): ByteArray {
        // This is ceiling division. For example, 100000 bytes with size 65536 gives
        // (100000+65535)/65536 = 2 chunks, the last holding 34464 bytes. Empty input gives 0
        // chunks, so the output is only the header.
        val chunkCount = if (data.isEmpty()) 0 else (data.size + chunkSize - 1) / chunkSize
        val result = mutableListOf<Byte>()
        result += MAGIC.toList()
        result += intToBeBytes(chunkSize).toList()
        result += intToBeBytes(chunkCount).toList()
        for (i in 0 until chunkCount) {
            val offset = i * chunkSize
            val chunk = data.copyOfRange(offset, minOf(offset + chunkSize, data.size))
            val encrypted = chain.encrypt(chunk)
            // Each chunk needs a length prefix because the Chain's output size need not equal the
            // plain chunk size.
            result += intToBeBytes(encrypted.size).toList()
            result += encrypted.toList()
        }
        return result.toByteArray()
    }

    fun decrypt(payload: ByteArray, chain: Chain): ByteArray {
        require(payload.size >= 12) { "payload too short: need at least 12 bytes header" }
        require(payload.copyOfRange(0, 4).contentEquals(MAGIC)) { "invalid magic: expected ECSM" }

        val chunkCount = beInt(payload, 8)
        var pos = 12
        val result = mutableListOf<Byte>()

        for (i in 0 until chunkCount) {
            // These bounds checks turn a truncated or miscounted payload into
            // IllegalArgumentException rather than an out-of-range copy.
            require(pos + 4 <= payload.size) { "chunk $i: unexpected EOF reading length" }
            val chunkLen = beInt(payload, pos)
            pos += 4
            require(pos + chunkLen <= payload.size) { "chunk $i: unexpected EOF reading data" }
            val encrypted = payload.copyOfRange(pos, pos + chunkLen)
            pos += chunkLen
            result += chain.decrypt(encrypted).toList()
        }
        return result.toByteArray()
    }
}
