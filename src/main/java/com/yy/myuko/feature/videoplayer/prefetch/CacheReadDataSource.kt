package com.yy.myuko.feature.videoplayer.prefetch

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.cache.Cache
import java.io.IOException

/**
 * Reads cached span files through [upstream]; an I/O failure there is a cache failure, so it is
 * rethrown as [Cache.CacheException] for [FallbackDataSource] to fall back on.
 */
@UnstableApi
internal class CacheReadDataSource(private val upstream: DataSource) : DataSource {
    override fun addTransferListener(transferListener: TransferListener) =
        upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long = cacheFailure { upstream.open(dataSpec) }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        cacheFailure { upstream.read(buffer, offset, length) }

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() = cacheFailure { upstream.close() }

    private inline fun <T> cacheFailure(block: () -> T): T = try {
        block()
    } catch (e: Cache.CacheException) {
        throw e
    } catch (e: IOException) {
        throw Cache.CacheException(e)
    }
}
