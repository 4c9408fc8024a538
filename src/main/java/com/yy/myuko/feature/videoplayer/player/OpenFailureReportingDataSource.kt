package com.yy.myuko.feature.videoplayer.player

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

/** A transfer listener that also hears of opens that failed, which transfer callbacks never report. */
@UnstableApi
internal interface FailureAwareTransferListener : TransferListener {
    fun onOpenFailed(source: DataSource, dataSpec: DataSpec, error: IOException)
}

/**
 * Delegates to [upstream]; a failed [open] is reported to [transferListener] against the source
 * [sourceProvider] names (the one that began the transfer), then rethrown.
 */
@UnstableApi
internal class OpenFailureReportingDataSource(
    private val upstream: DataSource,
    private val transferListener: FailureAwareTransferListener,
    private val sourceProvider: () -> DataSource,
) : DataSource {
    override fun addTransferListener(transferListener: TransferListener) =
        upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long = try {
        upstream.open(dataSpec)
    } catch (e: IOException) {
        transferListener.onOpenFailed(sourceProvider(), dataSpec, e)
        throw e
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = upstream.read(buffer, offset, length)

    override fun getUri(): Uri? = upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() = upstream.close()
}
