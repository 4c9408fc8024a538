package com.yy.myuko.feature.videoplayer.player

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.util.concurrent.atomic.AtomicInteger

/**
 * Debug only: delays every Nth upstream block GET and caps its read rate, per the armed
 * [DebugSlowInject], while the player plays.
 */
@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class DebugSlowInjectDataSourceFactory(
    private val upstream: DataSource.Factory,
    private val injector: Injector,
) : DataSource.Factory {

    class Injector(
        /** The armed inject, or null when none is. */
        val armed: () -> DebugSlowInject?,
        val positionMs: () -> Long,
        val durationMs: () -> Long,
        val isPlaying: () -> Boolean,
        /** Called with the delay and the rate cap of each injected block. */
        val onInjected: (Long, Long) -> Unit,
    ) {
        private val blocks = AtomicInteger()

        /** The inject for the next block: its delay and rate cap, or null when none applies. */
        internal fun nextBlock(): Pair<Long, Long>? {
            val inject = armed() ?: return null
            if (!isPlaying()) return null
            val duration = durationMs()
            if (duration > 0L && positionMs() >= duration) return null
            val delayMs = inject.delayMsFor(blocks.getAndIncrement())
            if (delayMs <= 0L && inject.kibPerSec <= 0L) return null
            onInjected(delayMs, inject.kibPerSec)
            return delayMs to inject.kibPerSec
        }
    }

    override fun createDataSource(): DataSource = SlowSource(upstream.createDataSource(), injector)

    private class SlowSource(private val upstream: DataSource, private val injector: Injector) : DataSource {
        private var kibPerSec = 0L
        private var readBytes = 0L
        private var startedAtNs = 0L

        override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

        override fun open(dataSpec: DataSpec): Long {
            val inject = injector.nextBlock()
            kibPerSec = inject?.second ?: 0L
            inject?.first?.takeIf { it > 0L }?.let { Thread.sleep(it) }
            readBytes = 0L
            startedAtNs = System.nanoTime()
            return upstream.open(dataSpec)
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val read = upstream.read(buffer, offset, length)
            if (read > 0 && kibPerSec > 0L) {
                readBytes += read
                // Sleeps until the bytes read so far fit the cap.
                val dueMs = readBytes * 1000L / (kibPerSec * 1024L)
                val elapsedMs = (System.nanoTime() - startedAtNs) / 1_000_000L
                if (dueMs > elapsedMs) Thread.sleep(dueMs - elapsedMs)
            }
            return read
        }

        override fun getUri() = upstream.uri

        override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

        override fun close() = upstream.close()
    }
}
