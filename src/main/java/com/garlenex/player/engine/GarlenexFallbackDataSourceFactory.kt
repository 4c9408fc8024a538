/*
 * Passes data source creation straight to upstream while counting skip requests. Each delivered
 * segment consumes one pending skip, and the count never goes below zero.
 */
package com.garlenex.player.engine

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource

/**
 * 回源 DataSource 工厂，带跳段记账：加载器请求跳过的段（[requestSkip]）在下一次段交付
 * （[noteSegmentDelivered]）时记为已消化。
 */
@UnstableApi
class GarlenexFallbackDataSourceFactory(
    private val upstream: DataSource.Factory,
) : DataSource.Factory {
    private val pendingSkips = java.util.concurrent.atomic.AtomicInteger(0)

    override fun createDataSource(): DataSource = upstream.createDataSource()

    fun requestSkip() {
        pendingSkips.incrementAndGet()
    }

    /** 一段已交付；有待处理的跳段时消化一个。 */
    fun noteSegmentDelivered() {
        // updateAndGet makes the check and the decrement one atomic step across threads.
        pendingSkips.updateAndGet { if (it > 0) it - 1 else 0 }
    }

    fun hasPendingSkipsOnCurrentLoader(): Boolean = pendingSkips.get() > 0
}
