package com.yy.myuko.business.skins.cache

import android.content.Context

import coil3.ImageLoader
import coil3.PlatformContext

import io.ktor.client.HttpClient
import co.touchlab.kermit.Logger
import coil3.ComponentRegistry
import coil3.Uri
import coil3.disk.DiskCache
import coil3.intercept.Interceptor
import coil3.memory.MemoryCache
import coil3.request.CachePolicy
import coil3.request.ImageResult
import coil3.request.crossfade
import coil3.svg.SvgDecoder
import com.yy.myuko.core.io.CacheTierPolicy
import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.absolutePath
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.io.usableSpaceBytes
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.system.files
import com.yy.myuko.core.ui.foundation.widgets.ImageMemoryCacheTier
import com.yy.myuko.core.ui.foundation.widgets.addAnimatedWebPDecoder
import com.yy.myuko.core.ui.foundation.widgets.addPlatformImageDecoders
import com.yy.myuko.core.ui.foundation.widgets.backgroundCancellingNetworkFetcherFactory
import com.yy.myuko.core.ui.foundation.widgets.stableImageCacheKey
import kotlinx.coroutines.Dispatchers
import kotlinx.io.files.Path
import okio.Path.Companion.toPath

/**
 * 主题图片 Coil3 加载器工厂。
 */
class SkinsImageLoaderFactory(
    private val context: Context,
    internal val platformContext: PlatformContext,
    private val httpClientProvider: () -> HttpClient?,
) {
    /** 延迟创建的 [HttpClient]，供 [skinsImageLoader] 共享。 */
    internal val httpClient: HttpClient? by lazy { httpClientProvider() }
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

/*
 * Builds the Coil image loader used for skin images. Its disk cache lives in the "skins" data
 * directory and is sized from the volume's free space, while its memory cache has a fixed size. It
 * decodes animated WebP, platform formats and SVG, and fetches network images through Ktor when a
 * client is given. An interceptor gives every request one prefixed key for both caches and asks
 * the bundled memory gate whether results may enter memory. The interceptor reaches the finished
 * loader only through a variable that is set after build, so it can evict entries only once the
 * loader exists.
 */
private val skinsImageLoaderLog: Logger by lazy { logger("SkinsImageLoaderFactory") }

fun getSkinsDataPath(context: Context): SystemPath = context.files.dataDir.resolve("skins")

internal fun createSkinsImageLoader(
    client: HttpClient?,
    context: Context,
    imageContext: PlatformContext,
    bundledMemoryGate: BundledSkinsMemoryGate,
): ImageLoader {
    // The interceptor captures this variable, so its eviction step does nothing until the loader
    // is assigned below.
    var builtLoader: ImageLoader? = null
    val builder = ImageLoader.Builder(imageContext)

    val diskCacheBuilder = DiskCache.Builder()
    val disk = getSkinsDataPath(context)
    diskCacheBuilder.directory(disk.absolutePath.toPath(normalize = true))
    // Falls back to zero free bytes when the volume cannot be queried.
    val freeBytes = runCatching { disk.usableSpaceBytes() }.getOrDefault(0L)
    // When the space query fails, freeBytes is 0 and the tier for zero free bytes sets the skins
    // disk limit.
    val limits = CacheTierPolicy.limitsFor(freeBytes)
    logger(SkinsDiskCacheTier::class.simpleName ?: "logger").i {
        CacheTierPolicy.logLine(freeBytes, limits, "skins")
    }
    diskCacheBuilder.maxSizeBytes(limits.skinsDiskBytes)

    builder.diskCache(diskCacheBuilder.build())
    builder.memoryCache {
        MemoryCache.Builder()
            .maxSizeBytes(30L * 1024 * 1024)
            .build()
    }

    builder.diskCachePolicy(CachePolicy.ENABLED)
    builder.memoryCachePolicy(CachePolicy.ENABLED)
    builder.networkCachePolicy(CachePolicy.ENABLED)

    val componentBuilder = ComponentRegistry.Builder()
    componentBuilder.addAnimatedWebPDecoder()
    componentBuilder.addPlatformImageDecoders()
    componentBuilder.add(SvgDecoder.Factory())
    // With no client, Coil's default fetcher loads URIs, and the warning records that fallback.
    if (client != null) {
        componentBuilder.add(backgroundCancellingNetworkFetcherFactory(client), Uri::class)
    } else {
        skinsImageLoaderLog.w { "skins_image_client_missing fallback=coil_default_fetcher" }
    }
    componentBuilder.add(
        object : Interceptor {
            override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
                // Memory and disk share this key, so the gate check and the eviction below match
                // the cached entry.
                val stableKey = skinsStableCacheKey(chain.request.data)
                val blocksMemory = bundledMemoryGate.blocks(stableKey)
                val request =
                    chain.request.newBuilder()
                        .memoryCacheKey(stableKey)
                        .diskCacheKey(stableKey)
                        .apply {
                            if (blocksMemory) {
                                // READ_ONLY still serves hits already in memory but keeps new
                                // results from being written there.
                                memoryCachePolicy(CachePolicy.READ_ONLY)
                            }
                        }.build()
                val result = chain.withRequest(request).proceed()
                // The gate may have started blocking while the request was in flight.
                if (!blocksMemory && bundledMemoryGate.blocks(stableKey)) {
                    builtLoader?.memoryCache?.removeKey(stableKey)
                }
                return result
            }
        },
    )

    builder.components(componentBuilder.build())
    builder.coroutineContext(Dispatchers.Default)
    builder.crossfade(300)
    val loader = builder.build()
    // This must be set before the loader is returned and used, or the interceptor's eviction would
    // find no memory cache.
    builtLoader = loader
    ImageMemoryCacheTier.attachSkins(loader.memoryCache)
    return loader
}

fun MemoryCache.removeKey(key: String): Int {
    var removed = 0
    // Memory keys can carry extras beyond the string, so every entry whose string matches is
    // removed, and the function returns 0 when none match.
    keys.filter { it.key == key }.forEach { memoryKey ->
        remove(memoryKey)
        removed += 1
    }
    return removed
}

/**
 * The "skins::" prefix is applied in one place, so the interceptor and any caller that removes or
 * checks keys build the same string.
 */
fun skinsStableCacheKey(data: Any?): String = "skins::${stableImageCacheKey(data.toString())}"
