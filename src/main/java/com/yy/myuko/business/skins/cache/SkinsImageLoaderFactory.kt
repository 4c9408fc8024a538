package com.yy.myuko.business.skins.cache

import android.content.Context

import coil3.ImageLoader

import io.ktor.client.HttpClient

/**
 * 主题图片 Coil3 加载器工厂。
 */
class SkinsImageLoaderFactory(
    private val context: Context,
    internal val platformContext: Context,
    private val httpClientProvider: () -> HttpClient,
) {
    /** 延迟创建的 [HttpClient]，供 [skinsImageLoader] 共享。 */
    internal val httpClient: HttpClient by lazy { httpClientProvider() }
    /**
     * 内置主题内存闸门；由 [evictBundledSkinsFromMemory] 设置被阻断的缓存 key，并交给 [skinsImageLoader] 使用。
     */
    internal val bundledMemoryGate = BundledSkinsMemoryGate()

    /**
     * Built on first access. It receives the same gate instance that evictBundledSkinsFromMemory
     * updates.
     */
    val skinsImageLoader: ImageLoader by lazy {
        createSkinsImageLoader(
            httpClient,
            context,
            platformContext,
            bundledMemoryGate,
        )
    }
}
