/*
 * Gives http and https string requests a memory and disk cache key built by
 * stableImageCacheKey(url). Non-String data and other schemes pass through unchanged.
 */
package com.yy.myuko.core.ui.foundation.widgets

import coil3.intercept.Interceptor
import coil3.request.ImageResult

internal object DefaultImageRequestInterceptor : Interceptor {
    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val request = chain.request
        val stableRequest = (request.data as? String)?.let { url ->
            if (url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)) {
                val stableKey = stableImageCacheKey(url)
                request.newBuilder()
                    .memoryCacheKey(stableKey)
                    .diskCacheKey(stableKey)
                    .build()
            } else {
                request
            }
        } ?: request
        return chain.withRequest(stableRequest).proceed()
    }
}
