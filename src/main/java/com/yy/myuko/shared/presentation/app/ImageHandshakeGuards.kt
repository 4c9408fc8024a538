package com.yy.myuko.shared.presentation.app

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response

/** The image engine's dispatcher runs its calls on [executor]. */
internal fun createImageHttpDispatcher(executor: ExecutorService): Dispatcher = Dispatcher(executor)

/** The image engine's own connection pool, apart from the API client's. */
internal fun createImageHttpConnectionPool(): ConnectionPool = ConnectionPool()

/** Puts blacklisted IPs of a host last, so a connect tries the addresses that did not fail first. */
internal class HandshakeAwareDns(
    private val blacklist: HandshakeIpBlacklist,
    private val delegate: Dns = Dns.SYSTEM,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = delegate.lookup(hostname)
        if (!blacklist.isHostTroubled(hostname)) return addresses
        val (bad, good) = addresses.partition { blacklist.isBlacklisted(it) }
        return good + bad
    }
}

/** Records the host and IP of every connect that failed in its TLS handshake. */
internal class HandshakeFailureListener(private val blacklist: HandshakeIpBlacklist) : EventListener() {
    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException,
    ) {
        val ip = inetSocketAddress.address ?: return
        if (ImageHandshakeRetry_androidKt.isHandshakeFailure(ioe)) {
            blacklist.recordFailure(call.request().url.host, ip)
        }
    }
}

/** Gives a host that recently failed a handshake a short connect timeout, so a bad IP fails fast. */
internal class HandshakeTimeoutInterceptor(
    private val blacklist: HandshakeIpBlacklist,
    private val troubledConnectTimeoutMs: Int = 3_000,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val next = if (blacklist.isHostTroubled(request.url.host)) {
            chain.withConnectTimeout(troubledConnectTimeoutMs, TimeUnit.MILLISECONDS)
        } else {
            chain
        }
        return next.proceed(request)
    }
}
