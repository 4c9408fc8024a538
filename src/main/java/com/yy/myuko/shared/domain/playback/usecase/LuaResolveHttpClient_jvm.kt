/*
 * Builds OkHttp-backed Ktor clients that report, for each acquired connection, its host and
 * whether it was newly opened. The interceptor strips the trace header and stores that run's
 * callback in tracedCalls under the call. The listener then reports to the client-wide callback or
 * that stored one, and clears its state when the call ends or fails.
 */
package com.yy.myuko.shared.domain.playback.usecase

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.ConcurrentHashMap

import okhttp3.Call
import okhttp3.Connection
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.Response

val luaTraceSupported: Boolean = true

/** Trace callbacks keyed by their call. */
internal val tracedCalls = ConcurrentHashMap<Call, (String, Boolean) -> Unit>()

fun newLuaResolveHttpClient(
    h2TraceOn: ((String, Boolean) -> Unit)? = null,
    block: HttpClientConfig<*>.() -> Unit,
): HttpClient =
    HttpClient(OkHttp) {
        engine {
            config {
                // Each client gets new pool and dispatcher instances, so pooled connections are
                // not shared with other clients.
                connectionPool(ConnectionPool())
                dispatcher(Dispatcher())
                addInterceptor(LuaTraceStripInterceptor)
                eventListenerFactory { ConnectionKindListener(h2TraceOn) }
            }
        }
        // Runs after the engine setup, so callers add plugins such as timeouts here.
        block()
    }

/** Takes the trace header off a shared-client request and binds its run's callback to the call. */
private object LuaTraceStripInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val id = request.header(LUA_TRACE_HEADER) ?: return chain.proceed(request)
        LuaUpstreamTrace.lookup(id)?.let { tracedCalls[chain.call()] = it }
        return chain.proceed(request.newBuilder().removeHeader(LUA_TRACE_HEADER).build())
    }
}

private const val LUA_TRACE_HEADER = "X-Myuko-Lua-Trace"

/** Reports each acquired connection as (host, newly connected) to the client's or the call's callback. */
private class ConnectionKindListener(
    private val h2TraceOn: ((String, Boolean) -> Unit)?,
) : EventListener() {
    private val connecting = ConcurrentHashMap.newKeySet<Call>()

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        connecting.add(call)
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        // The client-wide callback wins over a per-call one; with neither, nothing is reported.
        val callback = h2TraceOn ?: tracedCalls[call] ?: return
        // remove returns true only if connectStart ran for this call, so a reused pooled
        // connection reports false.
        callback(connection.route().address.url.host, connecting.remove(call))
    }

    override fun callEnd(call: Call) = forget(call)

    override fun callFailed(call: Call, ioe: IOException) = forget(call)

    /**
     * Runs on both success and failure so neither map keeps finished calls.
     */
    private fun forget(call: Call) {
        connecting.remove(call)
        tracedCalls.remove(call)
    }
}
