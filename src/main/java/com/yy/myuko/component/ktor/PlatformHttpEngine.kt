/*
 * Builds an HttpClient on platformHttpEngine, applying the caller's optional configuration block.
 */
package com.yy.myuko.component.ktor

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig

// 如果不想直接在代码里配 engine,这个就是指定了适合当前平台的 engine
fun PlatformHttpClient(block: HttpClientConfig<*>.() -> Unit = {}): HttpClient {
    return HttpClient(platformHttpEngine, block)
}
