package com.yy.myuko.shared.domain.playback.usecase

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttp

import java.util.concurrent.ConcurrentHashMap

import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.Dispatcher

private val luaTraceSupported: Boolean = true

/** Trace callbacks keyed by their call. */
internal val tracedCalls = ConcurrentHashMap<Call, (String, Boolean) -> Unit>()

fun getLuaTraceSupported(): Boolean = luaTraceSupported

actual fun newLuaResolveHttpClient(
    h2TraceOn: ((String, Boolean) -> Unit)?,
    block: HttpClientConfig<*>.() -> Unit,
): HttpClient =
    HttpClient(OkHttp) {
        engine {
            config {
                // Each client gets a fresh pool and dispatcher, so connections are not shared
                // between clients.
                connectionPool(ConnectionPool())
                dispatcher(Dispatcher())
                addInterceptor(LuaTraceStripInterceptor)
                eventListenerFactory { ConnectionKindListener(h2TraceOn) }
            }
        }
        // Runs after the engine setup, so caller settings such as HttpTimeout are added on top of
        // it.
        block()
    }
