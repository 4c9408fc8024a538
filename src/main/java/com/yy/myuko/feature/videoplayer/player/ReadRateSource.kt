package com.yy.myuko.feature.videoplayer.player

import java.net.SocketTimeoutException
import okhttp3.Interceptor
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource

/**
 * Times each read and fails the stream when guard.onRead returns true.
 */
internal class ReadRateSource(
    private val guard: ReadRateGuard,
    private val host: String?,
    private val peer: String?,
    private val chain: Interceptor.Chain,
    source: BufferedSource,
) : ForwardingSource(source) {

    override fun read(sink: Buffer, byteCount: Long): Long {
        // Skip rate measurement on threads the trickle watcher is tracking.
        if (GarlenexHttpDataSourceFactory.isTrickleWatched(Thread.currentThread())) {
            // These reads never reach the guard, so they never mark a peer slow.
            return super.read(sink, byteCount)
        }
        // Wall-clock time of this read.
        val t0 = System.nanoTime()
        val n = super.read(sink, byteCount)
        // Truncated to whole milliseconds, so a sub-millisecond read reports 0; n may be -1 at end
        // of stream.
        val elapsedMs = (System.nanoTime() - t0) / 1_000_000
        if (guard.onRead(elapsedMs, n)) {
            // Mark the peer as slow, then fail the read with a timeout.
            SlowPeers.mark(host, peer, true)
            ReadRateInterceptor.log.w { "上游低速撤连接 host=$host peer_ip=${peer ?: "-"} protocol=${chain.connection()?.protocol() ?: "?"}" }
            throw SocketTimeoutException("read rate below 8000 B/s")
        }
        return n
    }
}
