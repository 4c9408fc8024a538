/*
 * Reads a random-access source one piece at a time from a starting position. The position moves
 * forward only by the bytes each read actually returns, so a zero or negative result leaves it
 * unchanged.
 */
package com.yy.myuko.shared.data.cast

import com.yy.myuko.feature.mediacrypto.RandomAccessSource

internal class EncryptedLocalMediaReader(
    private val source: RandomAccessSource,
    private var position: Long,
) : LocalMediaReader {
    override fun read(buffer: ByteArray, length: Int): Int =
        source.read(position, buffer, 0, length).also { read ->
            if (read > 0) position += read
        }

    override fun close() {
        // Closing is quiet: a failure to close is ignored.
        runCatching { source.close() }
    }
}
