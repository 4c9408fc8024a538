package com.yy.myuko.core.ui.foundation.widgets

import coil3.network.NetworkClient
import coil3.network.NetworkFetcher
import coil3.network.NetworkRequest
import coil3.network.NetworkResponse
import kotlinx.coroutines.async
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

/**
 * Runs each request in [scope], so a caller that stops waiting (its image left the screen) does
 * not cancel the download; it still completes and fills the cache.
 */
internal class BackgroundCancellingNetworkClient(
    private val delegate: NetworkClient,
    private val scope: CoroutineScope,
) : NetworkClient {
    override suspend fun <T> executeRequest(
        request: NetworkRequest,
        block: suspend (response: NetworkResponse) -> T,
    ): T = scope.async { delegate.executeRequest(request, block) }.await()
}
