package com.yy.myuko.shared.domain.playback.usecase

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Connection-trace callbacks of Lua runs on the shared client, keyed by the id the run sends in
 * its `X-Myuko-Lua-Trace` header.
 */
object LuaUpstreamTrace {
    private val nextId = AtomicLong()
    private val callbacks = ConcurrentHashMap<String, (String, Boolean) -> Unit>()

    fun register(callback: (String, Boolean) -> Unit): String {
        val id = "lt${nextId.incrementAndGet()}"
        callbacks[id] = callback
        return id
    }

    fun unregister(id: String) {
        callbacks.remove(id)
    }

    fun lookup(id: String): ((String, Boolean) -> Unit)? = callbacks[id]
}
