package com.yy.myuko.api.interceptor

import com.yy.myuko.api.response.ApiException

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin

import kotlinx.coroutines.currentCoroutineContext

/**
 * 全局拦截器：请求抛出 [ApiException] 时依次询问未被静默的处理器。Retry 修改请求后重发（至多
 * maxRetries 次），Abort 与全部 Skip 时原异常继续抛出。
 */
val GlobalInterceptorPlugin: ClientPlugin<GlobalInterceptorConfig> =
    createClientPlugin("GlobalInterceptor", ::GlobalInterceptorConfig) {
        val handlerProvider = pluginConfig.handlerProvider
        val maxRetries = pluginConfig.maxRetries
        on(Send) { request ->
            var retries = 0
            while (true) {
                val failure = try {
                    return@on proceed(request)
                } catch (e: ApiException) {
                    e
                }
                val silent = currentCoroutineContext()[SilentApi]
                var result: HandleResult = HandleResult.Skip
                for (handler in handlerProvider()) {
                    if (silent?.silences(handler.scope) == true) continue
                    result = handler.handle(failure)
                    if (result != HandleResult.Skip) break
                }
                if (result !is HandleResult.Retry || retries >= maxRetries) throw failure
                retries++
                result.modify(request)
            }
            @Suppress("UNREACHABLE_CODE")
            error("unreachable")
        }
    }
