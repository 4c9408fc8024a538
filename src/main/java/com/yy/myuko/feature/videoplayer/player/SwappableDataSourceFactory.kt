package com.yy.myuko.feature.videoplayer.player

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource

/**
 * A data source factory whose [delegate] can be replaced after it was handed out: a prewarmed
 * gateway keeps this factory while the play that takes it over swaps in its own chain. Each source
 * is made by the delegate current at the time.
 */
@UnstableApi
internal class SwappableDataSourceFactory(initial: DataSource.Factory) : DataSource.Factory {
    @Volatile
    var delegate: DataSource.Factory = initial

    override fun createDataSource(): DataSource = delegate.createDataSource()
}
