/*
 * Wraps a Media3 data source so that responses whose URI path ends in `.key` are read whole during
 * open and then served from memory; a 32-byte key made only of ASCII hex is cut to its first 16
 * bytes. The factory gives each created source its own wrapper. Open decides per request whether
 * to buffer, read either serves that buffer or passes straight through, and close drops the
 * buffer.
 */
@file:OptIn(UnstableApi::class)

package com.yy.myuko.feature.videoplayer.player

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi

/** 仅对总读取量恰 32B 且 URI 以 `.key` 结尾（不区分大小写）的响应做 key 长度兼容改写。 */
internal fun shouldNormalizeNonStandardHlsKey(dataSpecUri: String?, totalBytesRead: Long): Boolean =
    totalBytesRead == 32L &&
        dataSpecUri?.endsWith(".key", ignoreCase = true) == true

/**
 * A negative byte becomes a char far above the ASCII range, so any non-ASCII byte falls outside
 * all three ranges.
 */
private fun isAsciiHexDigit(b: Byte): Boolean {
    val c = b.toInt().toChar()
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

/**
 * Reads through [upstream]; a `.key` response is read whole and given back through
 * [normalizeNonStandardHlsKey] when [shouldNormalizeNonStandardHlsKey] holds for it.
 */
internal class HlsKeyCompatibleDataSourceFactory(
    private val upstream: androidx.media3.datasource.DataSource.Factory,
) : androidx.media3.datasource.DataSource.Factory {
    override fun createDataSource(): androidx.media3.datasource.DataSource =
        HlsKeyCompatibleDataSource(upstream.createDataSource())
}

private class HlsKeyCompatibleDataSource(
    private val upstream: androidx.media3.datasource.DataSource,
) : androidx.media3.datasource.DataSource {
    // The whole key when this open is a key read; null for other reads.
    private var key: ByteArray? = null
    /**
     * Count of key bytes already handed out by read; reset on each key open.
     */
    private var keyRead = 0

    override fun addTransferListener(transferListener: androidx.media3.datasource.TransferListener) =
        upstream.addTransferListener(transferListener)

    override fun open(dataSpec: androidx.media3.datasource.DataSpec): Long {
        val length = upstream.open(dataSpec)
        val uri = dataSpec.uri?.toString()
        // The query string is cut off before the suffix test, so `a.key?t=1` counts as a key while
        // `a.key.ts` does not.
        if (uri?.substringBefore('?')?.endsWith(".key", ignoreCase = true) != true) {
            key = null
            return length
        }
        // Drains the upstream to end of input in 64-byte chunks, so the key's final size is known
        // before open returns.
        val out = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(64)
        while (true) {
            val n = upstream.read(buffer, 0, buffer.size)
            if (n == androidx.media3.common.C.RESULT_END_OF_INPUT) break
            out.write(buffer, 0, n)
        }
        val raw = out.toByteArray()
        // Example: a 32-byte body of hex text becomes its first 16 bytes and open reports 16,
        // while a 16-byte binary key passes through unchanged.
        key = if (shouldNormalizeNonStandardHlsKey(uri.substringBefore('?'), raw.size.toLong())) normalizeNonStandardHlsKey(raw) else raw
        keyRead = 0
        return key!!.size.toLong()
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val whole = key ?: return upstream.read(buffer, offset, length)
        if (keyRead >= whole.size) return androidx.media3.common.C.RESULT_END_OF_INPUT
        val n = minOf(length, whole.size - keyRead)
        System.arraycopy(whole, keyRead, buffer, offset, n)
        keyRead += n
        return n
    }

    override fun getUri() = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() {
        key = null
        upstream.close()
    }
}
