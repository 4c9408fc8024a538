package com.yy.myuko.core.ui.foundation.widgets

import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.Uri
import coil3.intercept.Interceptor
import coil3.memory.MemoryCache
import coil3.request.ImageResult
import coil3.svg.SvgDecoder
import io.ktor.client.HttpClient
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The app's image loader: animated WebP, AVIF, blobcrypt and SVG decoders, network through
 * [client] (coil's own fetcher without one), then the caller's [components] and [configure].
 */
fun createDefaultImageLoader(
    context: PlatformContext,
    client: HttpClient?,
    components: ComponentRegistry.Builder.() -> Unit = {},
    configure: ImageLoader.Builder.() -> Unit = {},
): ImageLoader {
    val registry = ComponentRegistry.Builder()
    registry.addAnimatedWebPDecoder()
    registry.addPlatformImageDecoders()
    registry.add(SvgDecoder.Factory())
    if (client != null) registry.add(backgroundCancellingNetworkFetcherFactory(client), Uri::class)
    registry.components()
    return ImageLoader.Builder(context)
        .components(registry.build())
        .apply(configure)
        .build()
}

/**
 * At most [maxConcurrent] image requests load from outside the memory cache at once; a request
 * whose result is already in [memoryCache] is not held.
 */
fun coverRequestLimitInterceptor(
    memoryCache: () -> MemoryCache?,
    maxConcurrent: Int = 6,
): Interceptor {
    val permits = Semaphore(maxConcurrent)
    return Interceptor { chain ->
        val key = chain.request.memoryCacheKey
        val cached = key != null && memoryCache()?.get(MemoryCache.Key(key)) != null
        if (cached) chain.proceed() else permits.withPermit<ImageResult> { chain.proceed() }
    }
}
