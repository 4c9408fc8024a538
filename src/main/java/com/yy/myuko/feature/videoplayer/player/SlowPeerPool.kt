/*
 * Sends hosts with current slow IPs to a client pair that has its own connection pool, and
 * rebuilds that pair when SlowPeers.generation changes. Other hosts use the main clients, and the
 * pair is released once pooling is off or no slow peers remain.
 */
package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.atomic.AtomicReference
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol

/**
 * 慢 peer 的独立连接池管理。
 *
 * 存在慢 IP 的 host 走专用连接池；慢 IP 集合的 generation 变化时重建专用池并清空旧池，
 * 无慢 peer 或功能关闭时释放专用池。
 */
internal class SlowPeerPool(
    private val main: OkHttpClient,
    private val mainHttp1: OkHttpClient,
    private val enabled: () -> Boolean = { GatewaySlowPeerTuning.dedicatedPoolEnabled },
) {
    // 专用客户端及其 HTTP/1.1 变体，两者共享同一个独立连接池
    class Dedicated(
        val client: OkHttpClient,
        val http1: OkHttpClient,
        val generation: Long,
    )
    // Swapped atomically so concurrent callers share one pair per generation.
    private val dedicated = AtomicReference<Dedicated?>()

    private fun dedicatedClients(): Dedicated {
        while (true) {
            val gen = SlowPeers.generation
            val cur = dedicated.get()
            if (cur != null && cur.generation == gen) return cur
            val d = main.newBuilder().connectionPool(ConnectionPool()).build()
            val nd = Dedicated(
                client = d,
                http1 = d.newBuilder().protocols(listOf(Protocol.HTTP_1_1)).build(),
                generation = gen,
            )
            // A losing thread loops and reuses the winner's pair; only the winner evicts the
            // replaced pool's idle connections.
            if (dedicated.compareAndSet(cur, nd)) {
                cur?.client?.connectionPool?.evictAll()
                return nd
            }
        }
    }

    private fun release() {
        dedicated.getAndSet(null)?.client?.connectionPool?.evictAll()
    }

    fun clientFor(host: String, http1: Boolean): OkHttpClient {
        val pooling = enabled()
        if (pooling && SlowPeers.slowIps(host).isNotEmpty()) {
            val d = dedicatedClients()
            return if (http1) d.http1 else d.client
        }
        // The pair survives requests to clean hosts while any other host still has slow IPs.
        if (!pooling || !SlowPeers.hasAny()) release()
        return if (http1) mainHttp1 else main
    }

    fun isDedicated(client: OkHttpClient): Boolean {
        val d = dedicated.get() ?: return false
        // Identity check, so clients from a replaced generation return false.
        return client === d.client || client === d.http1
    }
}
