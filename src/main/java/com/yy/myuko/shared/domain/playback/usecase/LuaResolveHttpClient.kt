package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.feature.luaparser.lua4.Lua4HttpFaultInjector
import com.yy.myuko.feature.luaparser.lua4.Lua4HttpGetPolicy
import com.yy.myuko.feature.luaparser.lua4.Lua4HttpGetStaleCache

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout

/** Shared GET policy for Lua HTTP exchanges, backed by a stale cache clocked by the platform time. */
val luaHttpGetPolicy: Lua4HttpGetPolicy by lazy {
    Lua4HttpGetPolicy(3_000L, Lua4HttpGetStaleCache({ currentTimeMillis() }))
}

/**
 * Built once on first use; every Lua resolve shares this one client.
 */
val luaResolveSharedHttpClient: HttpClient by lazy {
    newLuaResolveHttpClient {
        install(HttpTimeout) {
            // The whole request is capped at 15 s, and connecting alone at 8 s.
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 8_000
        }
    }
}

fun luaHttpFaultInjector(): Lua4HttpFaultInjector? = null
