package com.yy.myuko.core.ui.foundation.widgets

import coil3.network.NetworkFetcher
import coil3.network.ktor3.asNetworkClient
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 基于 Ktor 的 Coil 网络 fetcher 工厂：网络客户端包装为 [BackgroundCancellingNetworkClient]，
 * [scope] 默认是 `SupervisorJob() + Dispatchers.IO` 的独立作用域。
 */
fun backgroundCancellingNetworkFetcherFactory(
    client: HttpClient,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
): NetworkFetcher.Factory {
    // Every client this factory builds wraps the same HttpClient and the same scope, so the scope
    // outlives any single request.
    return NetworkFetcher.Factory(
        networkClient = { BackgroundCancellingNetworkClient(client.asNetworkClient(), scope) },
    )
}
