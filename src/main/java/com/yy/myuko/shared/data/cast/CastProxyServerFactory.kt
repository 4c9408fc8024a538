package com.yy.myuko.shared.data.cast

import com.yy.myuko.feature.cast.proxy.CastProxyServer
import io.ktor.client.HttpClient

/** 投屏本地代理；上游客户端在第一次转发时才创建。 */
fun castProxyServer(upstreamClient: () -> HttpClient): CastProxyServer = CastProxyServer(upstreamClient)
