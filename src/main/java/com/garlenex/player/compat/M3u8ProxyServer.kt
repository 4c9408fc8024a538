/*
 * Holds the state for a local M3U8 proxy server: a listening socket, a worker pool, a running flag
 * and a random eight-character session token for each instance.
 */
package com.garlenex.player.compat

import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * M3U8 代理服务器。
 */
class M3u8ProxyServer {

    companion object

    private var serverSocket: ServerSocket? = null
    private val executor: ExecutorService = Executors.newFixedThreadPool(8) { runnable ->
        Thread(runnable, "m3u8-proxy").apply { isDaemon = true }
    }
    private val running = AtomicBoolean(false)

    // 随机会话 token
    private val sessionToken = UUID.randomUUID().toString().replace("-", "").substring(0, 8)

    /**
     * Clears the flag, closes the socket if one exists, then interrupts the pool's daemon threads.
     * A shut-down pool accepts no further tasks.
     */
    fun stop() {
        running.set(false)
        serverSocket?.close()
        executor.shutdownNow()
    }

}
