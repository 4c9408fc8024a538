/*
 * Wraps each source the upstream factory creates, so that open() can throw a forced HTTP error
 * instead of opening. The status comes from DebugForcePlay403.statusFor, given the current spec
 * string, a factory-wide open index and whether this is the source's first open. A null status
 * opens upstream as usual.
 */
package com.yy.myuko.feature.videoplayer.player

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import java.util.concurrent.atomic.AtomicInteger

/**
 * Debug only: answers upstream opens with 403 per the [DebugForcePlay403] spec that [spec] reads,
 * counting opens as segments.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class DebugFailingDataSourceFactory(
    private val upstream: DataSource.Factory,
    private val spec: () -> String? = { null },
) : DataSource.Factory {
    // Shared by every source this factory makes, so the index counts opens across all of them; it
    // advances even when the open is forced to fail.
    private val opens = AtomicInteger()

    override fun createDataSource(): DataSource = FailingSource(upstream.createDataSource())

    private inner class FailingSource(private val upstream: DataSource) : DataSource {
        // Per-source open count; only the first open passes true as the first-attempt flag.
        private var attempts = 0

        override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

        override fun open(dataSpec: DataSpec): Long {
            val status = DebugForcePlay403.statusFor(spec(), opens.getAndIncrement(), attempts++ == 0)
            if (status != null) {
                // Thrown before upstream is opened, so a forced failure never reaches the network.
                throw HttpDataSource.InvalidResponseCodeException(
                    status, "debug_forced", null, emptyMap(), dataSpec, ByteArray(0),
                )
            }
            return upstream.open(dataSpec)
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int = upstream.read(buffer, offset, length)

        override fun getUri() = upstream.uri

        override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

        override fun close() = upstream.close()
    }
}
