/*
 * Installs a ktor client plugin with its own phase ahead of the request pipeline's Before phase.
 * When a request fails with ApiException, it asks the handlers in order, passing over those that
 * the caller's SilentApi silences; the first non-Skip result decides. A Retry resends a modified
 * copy of the original request through the client, up to maxRetries times. Any other outcome
 * rethrows the latest failure.
 */
package com.yy.myuko.api.interceptor

import com.yy.myuko.api.response.ApiException

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.client.request.request
import io.ktor.util.AttributeKey
import io.ktor.util.pipeline.PipelinePhase

import kotlinx.coroutines.currentCoroutineContext

private val GlobalInterceptorPhase = PipelinePhase("GlobalInterceptor")
private val GlobalInterceptorRetryKey = AttributeKey<Unit>("GlobalInterceptorRetry")

/**
 * 全局拦截器：请求抛出 [ApiException]（响应校验在发送链最外层抛出）时依次询问未被静默的处理器。
 * Retry 以原请求的副本修改后重发（至多 maxRetries 次），Abort 与全部 Skip 时原异常继续抛出。
 */
val GlobalInterceptorPlugin: ClientPlugin<GlobalInterceptorConfig> =
    createClientPlugin("GlobalInterceptor", ::GlobalInterceptorConfig) {
        val handlerProvider = pluginConfig.handlerProvider
        val maxRetries = pluginConfig.maxRetries
        val httpClient = client
        val pipeline = httpClient.requestPipeline
        pipeline.insertPhaseBefore(HttpRequestPipeline.Before, GlobalInterceptorPhase)
        pipeline.intercept(GlobalInterceptorPhase) {
            // A resend made below is handled by the loop that made it.
            if (context.attributes.contains(GlobalInterceptorRetryKey)) return@intercept
            // Copied before proceed, because sending can change the builder; each retry starts
            // from a fresh copy of this.
            val original = HttpRequestBuilder().takeFrom(context)
            var failure = try {
                proceed()
                return@intercept
            } catch (e: ApiException) {
                e
            }
            // Read from the caller's coroutine context, so silencing applies to every round of
            // handlers.
            val silent = currentCoroutineContext()[SilentApi]
            var retries = 0
            while (true) {
                var result: HandleResult = HandleResult.Skip
                for (handler in handlerProvider()) {
                    if (silent?.silences(handler.scope) == true) continue
                    result = handler.handle(failure)
                    if (result != HandleResult.Skip) break
                }
                // With maxRetries 2, two resends are allowed, and a third Retry rethrows the last
                // failure.
                if (result !is HandleResult.Retry || retries >= maxRetries) throw failure
                retries++
                val retry = HttpRequestBuilder().takeFrom(original)
                result.modify(retry)
                retry.attributes.put(GlobalInterceptorRetryKey, Unit)
                failure = try {
                    // The resend's call becomes this pipeline's subject, so the original caller
                    // receives the retried response.
                    subject = httpClient.request(retry).call
                    finish()
                    return@intercept
                } catch (e: ApiException) {
                    e
                }
            }
        }
    }
