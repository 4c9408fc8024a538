/*
 * Builds one OkHttp-backed Ktor engine for image loading on first use and returns that same
 * instance on every call to isolatedImageHttpClientEngine. It has its own thread pool, dispatcher
 * and connection pool. The DNS resolver, event listener and interceptor all get the single
 * handshakeBlacklist instance, so they share the IP entries that any of them records.
 */
package com.yy.myuko.shared.presentation.app

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Android 端图片专用 OkHttp 引擎，使用独立的 dispatcher 与连接池。
 *
 * 图片引擎使用独立线程池（SynchronousQueue 无队列缓冲，最多 64 个线程，空闲 60 秒回收），
 * 线程为守护线程，名为 img-okhttp-N。
 * DNS、事件监听与拦截器共用同一份握手失败 IP 黑名单。
 */
private val imageThreadSeq = AtomicInteger(0)
private const val imageMaxRequests = 64

private val isolatedImageEngine: HttpClientEngine by lazy {
    // With zero core threads and a SynchronousQueue, each task goes straight to an idle thread or
    // a new one, up to 64 threads; the default rejection policy refuses tasks beyond that.
    val executor = ThreadPoolExecutor(
        /* corePoolSize = */ 0,
        /* maximumPoolSize = */ imageMaxRequests,
        /* keepAliveTime = */ 60L, TimeUnit.SECONDS,
        SynchronousQueue(),  // 无队列缓冲
        ThreadFactory { r ->
            Thread(r, "img-okhttp-${imageThreadSeq.incrementAndGet()}").apply {
                isDaemon = true
            }
        },
    )
    val dispatcher = createImageHttpDispatcher(executor)
    val pool = createImageHttpConnectionPool()
    OkHttp.create {
        config {
            this.dispatcher(dispatcher)
            this.connectionPool(pool)
            retryOnConnectionFailure(true)
            dns(HandshakeAwareDns(handshakeBlacklist))
            eventListener(HandshakeFailureListener(handshakeBlacklist))
            addInterceptor(HandshakeTimeoutInterceptor(handshakeBlacklist))
        }
    }
}

internal fun isolatedImageHttpClientEngine(): HttpClientEngine = isolatedImageEngine

private val handshakeBlacklist = HandshakeIpBlacklist()
