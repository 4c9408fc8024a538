/*
 * Each source the factory creates forwards every call to one made by upstream and tracks the
 * request in flight: its uri, when it was opened, how long open took and how many bytes were read.
 * A request that opened ends in one successful host sample when it is closed. A failed open or
 * read instead gives a failed sample plus a load failure for the session, and the IOException is
 * then rethrown so the caller still sees it.
 */
@file:OptIn(markerClass = [UnstableApi::class])

package com.yy.myuko.feature.videoplayer.player

import android.net.Uri
import android.os.SystemClock
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

/**
 * Wraps each read of [upstream]: a finished request is told to [hostDiagnosticsSink] with its
 * host, bytes, duration and time to first byte; a failed open or read is also turned into a
 * [GarlenexLoadFailure] of session [sessionToken] for [onPlaybackFailure], then rethrown.
 */
internal class GarlenexLoadFailureRecordingDataSourceFactory(
    private val upstream: DataSource.Factory,
    private val sessionToken: Long,
    private val hostDiagnosticsSink: (HostRequestSample) -> Unit,
    private val onPlaybackFailure: (GarlenexLoadFailure) -> Unit,
) : DataSource.Factory {

    /**
     * Every call wraps a new upstream source, so no two wrappers share request state.
     */
    override fun createDataSource(): DataSource = RecordingDataSource(upstream.createDataSource())

    private inner class RecordingDataSource(private val source: DataSource) : DataSource {
        // State of the current request: open resets all of it, and open is true only between a
        // successful open and the close or failure that follows.
        private var uri: Uri? = null
        private var openedAtMs = 0L
        private var ttfbMs: Long? = null
        private var bytes = 0L
        private var open = false

        override fun addTransferListener(transferListener: TransferListener) = source.addTransferListener(transferListener)

        override fun open(dataSpec: DataSpec): Long {
            uri = dataSpec.uri
            openedAtMs = SystemClock.elapsedRealtime()
            // Cleared so that a source reused for a second request does not carry over the time
            // and byte count of the first.
            ttfbMs = null
            bytes = 0L
            return try {
                source.open(dataSpec).also {
                    // This is the time until open returned, not until a byte was read: opened at
                    // 1000 and returning at 1250 gives 250.
                    ttfbMs = SystemClock.elapsedRealtime() - openedAtMs
                    open = true
                }
            } catch (e: IOException) {
                fail(e)
                throw e
            }
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val read = try {
                source.read(buffer, offset, length)
            } catch (e: IOException) {
                fail(e)
                throw e
            }
            // Only positive results add to the count, because the end-of-input result is negative.
            if (read > 0) bytes += read
            return read
        }

        override fun getUri(): Uri? = source.uri

        override fun getResponseHeaders(): Map<String, List<String>> = source.responseHeaders

        override fun close() {
            try {
                source.close()
            } finally {
                // The sample is sent in finally, so it goes out even when the upstream close
                // throws. Clearing open first means a second close adds no second sample.
                if (open) {
                    open = false
                    sample(failed = false)
                }
            }
        }

        private fun fail(e: IOException) {
            // Clearing open here keeps a later close from adding a success sample for a request
            // that already failed.
            open = false
            val durationMs = SystemClock.elapsedRealtime() - openedAtMs
            sample(failed = true)
            onPlaybackFailure(
                e.toGarlenexLoadFailure(
                    sessionId = sessionToken,
                    uri = uri,
                    requestDurationMs = durationMs,
                    requestTtfbMs = ttfbMs,
                    requestBytesLoaded = bytes,
                    headerFields = runCatching { source.responseHeaders }.getOrNull(),
                    clientRequestId = null,
                ),
            )
        }

        private fun sample(failed: Boolean) {
            hostDiagnosticsSink(
                HostRequestSample(
                    host = uri?.host,
                    bytes = bytes,
                    durationMs = SystemClock.elapsedRealtime() - openedAtMs,
                    ttfbMs = ttfbMs,
                    failed = failed,
                ),
            )
        }
    }
}
