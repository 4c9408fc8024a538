/*
 * Wraps a cached media DataSource so that a cache-classified IOException during open or read
 * switches the request to a new source from a fallback factory, continuing at the same byte
 * offset. The per-request state (the open DataSpec, bytes delivered so far and the fallback flag)
 * exists only between open and close. That state lets the fallback open just the rest of the
 * range. close always puts the cached source back, so every open starts on the cache. The factory
 * builds one wrapper per call, each around a new cached source.
 */
package com.yy.myuko.feature.videoplayer.prefetch

import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

import com.yy.myuko.core.platform.logger

import java.io.IOException

@UnstableApi
private class FallbackDataSource(
    private val cachedDataSource: DataSource,
    private val fallbackDataSourceFactory: DataSource.Factory,
) : DataSource {
    private val log = logger<FallbackDataSource>()
    /**
     * Kept so a fallback source created later receives the same listeners as the cached one.
     */
    private val transferListeners = mutableListOf<TransferListener>()
    private var currentDataSource = cachedDataSource
    private var requestDataSpec: DataSpec? = null
    /**
     * Resume offset for the fallback: after 4096 bytes are delivered, the fallback opens
     * dataSpec.subrange(4096).
     */
    private var bytesRead = 0L
    private var isUsingFallback = false

    override fun addTransferListener(transferListener: TransferListener) {
        transferListeners += transferListener
        cachedDataSource.addTransferListener(transferListener)
    }

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        requestDataSpec = dataSpec
        bytesRead = 0L
        isUsingFallback = false
        currentDataSource = cachedDataSource
        // On a cache failure here, bytesRead is 0, so the fallback opens the whole spec and its
        // length is returned.
        return try {
            currentDataSource.open(dataSpec)
        } catch (throwable: IOException) {
            if (!isCacheFailure(throwable)) throw throwable
            switchToFallback(throwable)
        }
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val readResult = try {
            currentDataSource.read(buffer, offset, length)
        } catch (throwable: IOException) {
            // Only one switch per open; a failure already on the fallback source is rethrown.
            if (isUsingFallback || !isCacheFailure(throwable)) throw throwable
            switchToFallback(throwable)
            // Retries the same buffer region on the fallback source, which starts at the resume
            // offset.
            currentDataSource.read(buffer, offset, length)
        }
        // END_OF_INPUT is negative and must not lower the offset.
        if (readResult != C.RESULT_END_OF_INPUT) bytesRead += readResult
        return readResult
    }

    override fun getUri(): Uri? = currentDataSource.uri

    override fun getResponseHeaders(): Map<String, List<String>> = currentDataSource.responseHeaders

    @Throws(IOException::class)
    override fun close() {
        try {
            currentDataSource.close()
        } catch (throwable: IOException) {
            if (!isCacheFailure(throwable)) throw throwable
            log.e(throwable) { "video cache close failed; media bytes remain playable" }
        } finally {
            requestDataSpec = null
            bytesRead = 0L
            isUsingFallback = false
            currentDataSource = cachedDataSource
        }
    }

    @Throws(IOException::class)
    private fun switchToFallback(cause: IOException): Long {
        log.e(cause) {
            "video cache data source failed; falling back to original upstream at offset=$bytesRead"
        }
        try {
            currentDataSource.close()
        } catch (closeFailure: IOException) {
            // A close failure that is not classed as a cache failure wins, carrying the original
            // cause as suppressed.
            if (!isCacheFailure(closeFailure)) {
                closeFailure.addSuppressed(cause)
                throw closeFailure
            }
            log.w(closeFailure) { "failed to close broken video cache data source" }
        }

        // Set only by open, so a read-triggered switch requires a prior open.
        val dataSpec = checkNotNull(requestDataSpec)
        // Listeners are attached and state switched before open, so a failing fallback open still
        // leaves close aimed at the new source.
        return fallbackDataSourceFactory.createDataSource().also { newDataSource ->
            transferListeners.forEach(newDataSource::addTransferListener)
            currentDataSource = newDataSource
            isUsingFallback = true
        }.open(dataSpec.subrange(bytesRead))
    }
}

/** Creates a [FallbackDataSource] over [cachedDataSourceFactory], falling back to [fallbackDataSourceFactory]. */
@UnstableApi
internal class FallbackDataSourceFactory(
    private val cachedDataSourceFactory: DataSource.Factory,
    private val fallbackDataSourceFactory: DataSource.Factory,
) : DataSource.Factory {
    /**
     * Each wrapper gets its own cached source but shares the fallback factory.
     */
    override fun createDataSource(): DataSource =
        FallbackDataSource(cachedDataSourceFactory.createDataSource(), fallbackDataSourceFactory)
}
