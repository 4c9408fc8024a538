/*
 * Wraps a P2P DataSource so that a failed open switches that one request to a source built from
 * the upstream factory. Transfer listeners registered on the wrapper are stored, so a fallback
 * source created later receives them too. The factory at the end builds one wrapper around each
 * new primary source.
 */
package com.garlenex.player.p2p

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * P2P 开启时的 DataSource 兜底：
 *
 * [primary] 的 open 失败时记一条日志，关闭 [primary]，改用 [fallbackFactory] 建出的
 * 上游 DataSource 打开本次请求。之后的 read / getUri / getResponseHeaders 都作用于当前活动源。
 */
@UnstableApi
internal class P2pSafeDataSource(
    private val primary: DataSource,
    private val fallbackFactory: DataSource.Factory,
    /** 回落时的诊断信息输出 */
    private val log: (String) -> Unit,
) : DataSource {

    /**
     * Tracks the source that served the latest open; read, getUri and getResponseHeaders all
     * delegate to it.
     */
    private var active: DataSource = primary
    private val listeners = ArrayList<TransferListener>()

    override fun addTransferListener(transferListener: TransferListener) {
        // 记下监听器，回落时补挂到回落源
        listeners += transferListener
        primary.addTransferListener(transferListener)
    }

    /**
     * Resetting to primary first means every open tries P2P again, even after an earlier fallback.
     */
    override fun open(dataSpec: DataSpec): Long = try {
        active = primary
        primary.open(dataSpec)
    } catch (cause: Throwable) {
        log("P2P 这条打不开(${cause.javaClass.simpleName}: ${cause.message}), 本次回落上游")
        // 回落前先关 primary，忽略关闭异常
        runCatching { primary.close() }
        val fallback = fallbackFactory.createDataSource()
        // If the fallback's own open throws, the exception reaches the caller and active still
        // points at the fallback.
        listeners.forEach(fallback::addTransferListener)
        active = fallback
        fallback.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int =
        active.read(buffer, offset, readLength)

    override fun getUri(): Uri? = active.uri

    override fun getResponseHeaders(): Map<String, List<String>> = active.responseHeaders

    override fun close() {
        // 先关当前源；若已回落，再关 primary。异常都吞掉
        runCatching { active.close() }
        if (active !== primary) runCatching { primary.close() }
    }
}

/** 建 [P2pSafeDataSource]：[primary] 建出的 P2P 源打不开时回落 [fallbackFactory]。 */
@UnstableApi
internal class P2pSafeDataSourceFactory(
    private val primary: DataSource.Factory,
    private val fallbackFactory: DataSource.Factory,
    private val log: (String) -> Unit,
) : DataSource.Factory {
    override fun createDataSource(): DataSource =
        P2pSafeDataSource(primary.createDataSource(), fallbackFactory, log)
}
