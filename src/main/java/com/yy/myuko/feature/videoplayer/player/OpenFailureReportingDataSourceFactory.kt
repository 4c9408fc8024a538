/*
 * Wraps every data source from the upstream factory so that its transfer callbacks reach a
 * failure-aware listener. It also lets the returned OpenFailureReportingDataSource know which
 * source actually began a transfer. A listener attached to each upstream forwards all four
 * transfer callbacks unchanged and records the source seen at initialization. The wrapper reads
 * that record lazily through its provider.
 */
package com.yy.myuko.feature.videoplayer.player

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.util.concurrent.atomic.AtomicReference

@UnstableApi
internal class OpenFailureReportingDataSourceFactory(
    private val upstreamDataSourceFactory: DataSource.Factory,
    private val transferListener: FailureAwareTransferListener,
) : DataSource.Factory {
    override fun createDataSource(): DataSource {
        val upstream = upstreamDataSourceFactory.createDataSource()
        // Empty until the first onTransferInitializing. Each later initialization overwrites it,
        // so the provider sees the most recent source.
        val transferredDataSource = AtomicReference<DataSource>()
        upstream.addTransferListener(object : TransferListener {
            override fun onTransferInitializing(
                source: DataSource,
                dataSpec: DataSpec,
                isNetwork: Boolean,
            ) {
                // The source is recorded before forwarding, so the outer listener's callback
                // already finds it set.
                transferredDataSource.set(source)
                transferListener.onTransferInitializing(source, dataSpec, isNetwork)
            }

            override fun onTransferStart(
                source: DataSource,
                dataSpec: DataSpec,
                isNetwork: Boolean,
            ) = transferListener.onTransferStart(source, dataSpec, isNetwork)

            override fun onBytesTransferred(
                source: DataSource,
                dataSpec: DataSpec,
                isNetwork: Boolean,
                bytesTransferred: Int,
            ) = transferListener.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred)

            override fun onTransferEnd(
                source: DataSource,
                dataSpec: DataSpec,
                isNetwork: Boolean,
            ) = transferListener.onTransferEnd(source, dataSpec, isNetwork)
        })
        return OpenFailureReportingDataSource(
            upstream = upstream,
            transferListener = transferListener,
            sourceProvider = { transferredDataSource.get() ?: upstream },
        )
    }
}
