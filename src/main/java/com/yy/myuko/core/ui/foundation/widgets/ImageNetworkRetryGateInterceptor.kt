/*
 * Gates network access per URL using ImageRetryBudget. A gated URL may still load from cache, and
 * a miss is reported as ImageNetworkGatedException. Otherwise the request proceeds normally.
 * Transient failures are counted against the URL and host, and a success that came from the
 * network is reported back to the budget.
 */
package com.yy.myuko.core.ui.foundation.widgets

import coil3.decode.DataSource
import coil3.intercept.Interceptor
import coil3.request.CachePolicy
import coil3.request.ErrorResult
import coil3.request.ImageResult
import coil3.request.SuccessResult
import com.yy.myuko.core.platform.logger

/**
 * URL 处于网络门控期时只走缓存，失败则报 [ImageNetworkGatedException]；
 * 否则放行，并按结果更新 [ImageRetryBudget]。
 */
object ImageNetworkRetryGateInterceptor : Interceptor {
    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val request = chain.request
        // Non-String data and non-http(s) URLs skip gating and budget updates entirely.
        val url = request.data as? String ?: return chain.proceed()
        if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
            return chain.proceed()
        }
        if (ImageRetryBudget.isNetworkGated(url)) {
            // 门控期间不发起网络请求，只读缓存。
            val networkDisabled = request.newBuilder()
                .networkCachePolicy(CachePolicy.DISABLED)
                .build()
            val result = chain.withRequest(networkDisabled).proceed()
            // Any cache-only error is replaced by a gated error carrying the original request, not
            // the network-disabled copy.
            return if (result is ErrorResult) {
                ErrorResult(
                    image = null,
                    request = request,
                    throwable = ImageNetworkGatedException(),
                )
            } else {
                result
            }
        }
        val result = chain.proceed()
        // Only failures that isTransientImageFailure accepts count against the budget. An info
        // line is logged only when recordNetworkFailure returns true.
        if (result is ErrorResult && isTransientImageFailure(result.throwable)) {
            val host = imageUrlHostOrNull(url)
            if (ImageRetryBudget.recordNetworkFailure(url, host)) {
                logger("CoverImage").i {
                    "image_net_gate host=${host ?: "unknown"} gate_ms=48000"
                }
            }
        } else if (result is SuccessResult && result.dataSource == DataSource.NETWORK) {
            // Cache hits are not reported, so they never reset the URL's budget.
            ImageRetryBudget.onSuccess(url, imageUrlHostOrNull(url))
        }
        return result
    }
}
