/*
 * Gives random-access reads of plaintext from a file holding a 16-byte nonce followed by
 * ciphertext of the same length as the plaintext. The constructor reads the nonce once and fixes
 * the plaintext size. Each read fetches the whole 16-byte blocks covering the request and decrypts
 * them at their block offset. It then copies out only the requested slice.
 */
package com.yy.myuko.feature.mediacrypto

import kotlinx.io.files.Path

internal class DecryptingRandomAccessSource(path: Path, private val key: ByteArray) : RandomAccessSource {
    private val reader: PlatformRandomReader = openPlatformRandomReader(path)
    private val size_: Long
    private val nonce: ByteArray

    /**
     * If validation fails, the reader is closed here, because the caller never receives an object
     * it could close.
     */
    init {
        try {
            val plainSize = reader.size
            check(plainSize >= 16) { "File too small to contain nonce: $path size=$plainSize" }
            // The reported size excludes the header; for example, a 1,040-byte file reports 1,024.
            size_ = plainSize - 16
            val nonceBuf = ByteArray(16)
            val nRead = reader.readAt(0, nonceBuf, 0, 16)
            check(nRead == 16) { "Failed to read nonce from $path: got $nRead bytes" }
            nonce = nonceBuf
        } catch (e: Throwable) {
            reader.close()
            throw e
        }
    }

    override val size: Long get() = size_

    override fun read(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
        // Reads at or past the end return -1, and toRead clips the request to the remaining bytes.
        if (position >= size) return -1
        val toRead = minOf(length.toLong(), size - position).toInt()

        // 按 16 字节块对齐读取密文，CTR 解密后截取请求区间
        val alignedPos = position
        val blockEnd = alignedPos + toRead
        // For example, position 20 with length 10 gives block 1, blockStart 16, localOffset 4, and
        // blockEnd 30, which rounds up to 32, so 16 cipher bytes are read.
        val firstBlockIndex = (alignedPos / 16).toInt()
        val localOffset = (alignedPos % 16).toInt()
        val blockStart = firstBlockIndex.toLong() * 16
        // The cap at size - blockStart stops the last partial block from reading past the end of
        // the file.
        val remainingCipher = minOf(
            ((blockEnd + 16 - 1) / 16) * 16 - blockStart,
            size - blockStart,
        )
        val cipherBuf = ByteArray(remainingCipher.toInt())

        // The nonce header shifts every ciphertext position by 16 bytes.
        val cipherStart = 16 + blockStart
        val nRead = reader.readAt(cipherStart, cipherBuf, 0, cipherBuf.size)
        check(nRead == cipherBuf.size) {
            "Short read at cipherStart=$blockStart requested=${cipherBuf.size} got=$nRead size=$size"
        }

        // Passing blockStart lines the keystream up with the plaintext position; the slice from
        // localOffset then covers exactly the requested bytes.
        val plain = AesCtrCipher.processAtOffset(key, nonce, cipherBuf, blockStart)
        plain.copyInto(buffer, offset, localOffset, localOffset + toRead)
        return toRead
    }

    override fun close() { reader.close() }
}
