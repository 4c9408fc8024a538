/*
 * Wraps a LocalMediaReader as a kotlinx-io RawSource that yields at most a fixed number of bytes.
 * The reader is opened on the first read, not at construction, and each call copies at most 64 KiB
 * into the sink.
 */
package com.yy.myuko.shared.data.cast

import kotlin.math.min
import kotlinx.io.Buffer
import kotlinx.io.RawSource

/**
 * Caps the temporary array allocated on each read call.
 */
private const val MAX_REQUEST_CHUNK_BUFFER_SIZE_BYTES = 64 * 1024

internal class LocalMediaRawSource(
    private val openReader: () -> LocalMediaReader,
    private var remaining: Long,
) : RawSource {
    private var reader: LocalMediaReader? = null

    override fun readAtMostTo(sink: Buffer, byteCount: Long): Long {
        if (remaining <= 0L) return -1L
        // With byteCount 8192 and remaining 100000 this reads 8192; with remaining 10 it reads 10.
        // The result is at most 65536, so toInt cannot truncate.
        val chunkSizeBytes = min(byteCount, min(remaining, MAX_REQUEST_CHUNK_BUFFER_SIZE_BYTES.toLong())).toInt()
        val buffer = ByteArray(chunkSizeBytes)
        val activeReader = reader ?: openReader().also { reader = it }
        val bytesRead = activeReader.read(buffer = buffer, length = buffer.size)
        // A short file ends the stream early, even while remaining is still above zero.
        if (bytesRead <= 0) return -1L
        sink.write(source = buffer, startIndex = 0, endIndex = bytesRead)
        remaining -= bytesRead.toLong()
        return bytesRead.toLong()
    }

    override fun close() {
        reader?.close()
        reader = null
    }
}

/** 按顺序读本地媒体字节的读者；read 返回读到的字节数，<= 0 为读完。 */
internal interface LocalMediaReader {
    fun read(buffer: ByteArray, length: Int): Int

    fun close()
}
