/*
 * Builds Ktor HTTP client engines on OkHttp: each create call runs the caller's configuration
 * first, then adds an OkHttp setting that supplies its own connection pool.
 */
package com.yy.myuko.feature.cast

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.ConnectionPool

internal val castHttpEngine: HttpClientEngineFactory<HttpClientEngineConfig> =
  object : HttpClientEngineFactory<HttpClientEngineConfig> {
    override fun create(block: HttpClientEngineConfig.() -> Unit): HttpClientEngine {
      return OkHttp.create {
        block()
        // Registered after block(), so this pool setting follows whatever the caller configured.
        config {
          // 显式设置连接池, 复用 keep-alive 连接
          connectionPool(ConnectionPool())
        }
      }
    }
  }
