/*
 * Owns the process-wide pair of Media3 SimpleCache instances, one for prefetch and one for
 * playback, and counts live playback bindings. It also builds the data-source chain that reads
 * through those caches. get creates the caches at most once under a lock; a failed creation is
 * logged and returns null. Because nothing is stored on failure, the next get call tries again.
 * Playback reads go through the playback cache, then a read-only prefetch cache, then upstream,
 * and both cache layers share one key factory whose keys embed a five-minute time generation. The
 * remaining helpers build prefetch requests, detect cache failures anywhere in a cause chain, and
 * summarize how two URIs differ.
 */
package com.yy.myuko.feature.videoplayer.prefetch

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.yy.myuko.core.io.CacheTierLimits
import com.yy.myuko.core.io.CacheTierPolicy
import com.yy.myuko.core.platform.logger
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 按应用生命周期缓存 Media3 [SimpleCache] 持有者。
 *
 * [SimpleCache] 必须是单例：同一个缓存目录被多次打开会直接抛异常。
 * 播放和预取共用同一份数据库 provider。
 *
 * 两个缓存目录分开后，即使清空预取缓存，正在播放的资源也不会一起被删掉；
 * 正在回放的视频仍然安全。
 *
 * 初始化一旦失败只会被记录日志。调用方之后会直接跳过缓存，让播放和预取
 * 退化为原始上游读取，而普通视频流程也不会被一次缓存异常拖垮。
 */
@UnstableApi
object AndroidVideoCacheProvider {

    private val log = logger(
        AndroidVideoCacheProvider::class.simpleName ?: "logger",
    )

    /**
     * Incremented by bindPlayback and decremented by each binding's callback; any positive value
     * means playback is active.
     */
    private val activePlaybackBindings = AtomicInteger(0)

    @Volatile
    private var caches: AndroidVideoCaches? = null

    /**
     * The prefetch cache is opened before the playback cache, so if the playback cache fails, the
     * already-opened prefetch cache must be released.
     */
    private fun createCaches(context: Context): Result<AndroidVideoCaches> {
        val databaseProvider = StandaloneDatabaseProvider(context)
        var prefetchCache: SimpleCache? = null
        return try {
            // The prefetch cache has a fixed LRU cap of 67108864 bytes (64 MiB), while the
            // playback cap comes from the device tier limits.
            val prefetch = SimpleCache(
                File(context.cacheDir, "video-prefetch"),
                LeastRecentlyUsedCacheEvictor(67108864L),
                databaseProvider,
            )
            // Recorded outside the try expression so the catch block can release this cache if the
            // playback cache throws.
            prefetchCache = prefetch
            val playbackCache = SimpleCache(
                File(context.cacheDir, "video-playback"),
                LeastRecentlyUsedCacheEvictor(tierLimits(context).playbackCacheBytes),
                databaseProvider,
            )
            Result.success(AndroidVideoCaches(prefetchCache = prefetch, playbackCache = playbackCache))
        } catch (error: Throwable) {
            prefetchCache?.let { cache ->
                try {
                    cache.release()
                } catch (releaseError: Throwable) {
                    // A failure to release is attached to the original error, so the original
                    // cause is still the one reported.
                    error.addSuppressed(releaseError)
                }
            }
            // Only Exceptions become a failure Result; other Throwables such as Errors are
            // rethrown once the prefetch cache has been released.
            if (error !is Exception) throw error
            Result.failure(error)
        }
    }

    @Volatile
    private var cachedTierLimits: CacheTierLimits? = null

    /**
     * 返回这台设备的磁盘分层配额（按 cacheDir 的可用空间决定），日志只打一次。
     */
    fun tierLimits(context: Context): CacheTierLimits =
        cachedTierLimits ?: synchronized(this) {
            cachedTierLimits ?: run {
                // If reading the usable space throws, the policy is given 0 bytes.
                val usableBytes = runCatching {
                    context.applicationContext.cacheDir.usableSpace
                }.getOrDefault(0L)
                CacheTierPolicy.limitsFor(usableBytes).also { limits ->
                    cachedTierLimits = limits
                    log.i { CacheTierPolicy.logLine(usableBytes, limits, "media3") }
                }
            }
        }

    /** 如果缓存尚未建立，就先创建它；创建失败时返回 null。 */
    fun get(context: Context): AndroidVideoCaches? {
        // Fast path without locking; the volatile read sees caches published by another thread.
        caches?.let { return it }
        synchronized(this) {
            // Checked again under the lock so that two racing callers never open the same cache
            // directories twice.
            caches?.let { return it }
            val cacheResult = createCaches(context.applicationContext)
            cacheResult.exceptionOrNull()?.let { error ->
                log.e(error) {
                    "video cache initialization failed; playback falls back to original upstream"
                }
            }
            return cacheResult.getOrNull()?.also { createdCaches ->
                caches = createdCaches
            }
        }
    }

    /**
     * 标记播放中的缓存绑定响应。
     */
    fun bindPlayback(): PlaybackCacheBinding {
        activePlaybackBindings.incrementAndGet()
        return PlaybackCacheBinding { activePlaybackBindings.decrementAndGet() }
    }

    /** 存在尚未释放的播放绑定时返回 true。 */
    fun hasActivePlayback(): Boolean = activePlaybackBindings.get() > 0
}

@UnstableApi
private fun createCacheReadDataSourceFactory(): DataSource.Factory = DataSource.Factory {
    CacheReadDataSource(FileDataSource())
}

fun createMediaCacheKeyFactory(
    cacheGeneration: Long,
    scope: () -> MediaCacheScope? = { null },
    collapseWatch: MediaCacheKeyCollapseWatch = MediaCacheKeyCollapseWatch(),
): CacheKeyFactory = CacheKeyFactory { dataSpec ->
    // Explicit keys are kept when already versioned, otherwise prefixed with the cache generation.
    dataSpec.key?.let { explicitKey ->
        if (explicitKey.startsWith("v3:")) explicitKey else "v3:$cacheGeneration:$explicitKey"
    } ?: scope().let { currentScope ->
        val uri = dataSpec.uri.toString()
        val scopedKey = mediaCacheKeyOf(
            uri,
            currentScope,
            currentScope?.let { MediaCacheScopeRegistry.generationOf(it) } ?: 0,
            cacheGeneration,
        )
        collapseWatch.note(scopedKey, uri)
        scopedKey
    }
}

/**
 * Example: 1,000,000 ms / 300,000 gives generation 3. A factory built with the default therefore
 * fixes its generation at creation time, and keys change every five minutes.
 */
fun currentMediaCacheGeneration(currentTimeMillis: Long = System.currentTimeMillis()): Long =
    currentTimeMillis / MediaCacheKeyFreshWindowMs

private const val MediaCacheKeyFreshWindowMs = 5 * 60 * 1000L

internal val mediaCacheKeyLog = logger("MediaCacheKey")

@UnstableApi
fun createPlaybackCacheDataSourceFactory(
    caches: AndroidVideoCaches,
    upstreamDataSourceFactory: DataSource.Factory,
    cacheGeneration: Long = currentMediaCacheGeneration(),
    cacheScope: () -> MediaCacheScope? = { null },
): DataSource.Factory {
    // One key factory serves both layers, so the playback layer and the prefetch layer compute the
    // same key for a request.
    val cacheKeyFactory = createMediaCacheKeyFactory(cacheGeneration, cacheScope)
    // Order matters: the prefetch layer wraps upstream, then the playback layer wraps the prefetch
    // layer, so a playback miss checks the prefetch cache before going upstream.
    val prefetchLayer = createReadOnlyPrefetchCacheLayer(caches.prefetchCache, cacheKeyFactory)
        .invoke(upstreamDataSourceFactory)
    val playbackLayer = createPlaybackCacheLayer(caches.playbackCache, cacheKeyFactory)
        .invoke(prefetchLayer)
    return FallbackDataSourceFactory(playbackLayer, upstreamDataSourceFactory)
}

@UnstableApi
fun createPlaybackCacheLayer(
    cache: Cache,
    cacheKeyFactory: CacheKeyFactory,
): (DataSource.Factory) -> DataSource.Factory = { upstream ->
    CacheDataSource.Factory()
        .setCache(cache)
        .setCacheKeyFactory(cacheKeyFactory)
        .setCacheReadDataSourceFactory(createCacheReadDataSourceFactory())
        .setUpstreamDataSourceFactory(upstream)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        .setEventListener(LoggingCacheEventListener())
}

/**
 * The request covers the first 4 MiB (4,194,304 bytes), starting at position 0.
 */
@UnstableApi
fun createPrefetchDataSpec(uri: Uri): DataSpec = DataSpec.Builder()
    .setUri(uri)
    .setPosition(0)
    .setLength(4L * 1024 * 1024)
    .build()

@UnstableApi
private fun createReadOnlyPrefetchCacheLayer(
    cache: Cache,
    cacheKeyFactory: CacheKeyFactory,
): (DataSource.Factory) -> DataSource.Factory = { upstream ->
    CacheDataSource.Factory()
        .setCache(cache)
        .setCacheKeyFactory(cacheKeyFactory)
        .setCacheReadDataSourceFactory(createCacheReadDataSourceFactory())
        .setUpstreamDataSourceFactory(upstream)
        .setCacheWriteDataSinkFactory(null)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        .setEventListener(LoggingCacheEventListener())
}

@UnstableApi
internal fun isCacheFailure(throwable: Throwable): Boolean =
    generateSequence(throwable) { it.cause }.any { it is Cache.CacheException }

@UnstableApi
suspend fun loadVideoCaches(
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    loader: () -> AndroidVideoCaches?,
): AndroidVideoCaches? = withContext(dispatcher) { loader() }

/**
 * Example: "a/x?b=1&c=2" against "a/x?b=1&c=3#f" gives "query=c"; a differing path as well gives
 * "path_differs;query=c". When neither path nor query differs, the result is "fragment_only".
 */
fun describeUriDifference(firstUri: String, secondUri: String): String {
    val (firstPath, firstQuery) = splitUriQuery(firstUri)
    val (secondPath, secondQuery) = splitUriQuery(secondUri)
    // Values are compared as lists, so "k=1&k=2" and "k=2&k=1" count as differing for k.
    val queryDiff = (firstQuery.keys + secondQuery.keys)
        .filter { firstQuery[it] != secondQuery[it] }
        .sorted()
    return buildList {
        if (firstPath != secondPath) add("path_differs")
        if (queryDiff.isNotEmpty()) add("query=${queryDiff.joinToString(",")}")
    }.joinToString(";").ifEmpty { "fragment_only" }
}

/**
 * The fragment is cut off first. A URI without '?' yields an empty map, and a parameter without
 * '=' maps to an empty value.
 */
private fun splitUriQuery(uri: String): Pair<String, Map<String, List<String>>> {
    val withoutFragment = uri.substringBefore('#')
    val path = withoutFragment.substringBefore('?')
    val queryMap = withoutFragment
        .substringAfter('?', missingDelimiterValue = "")
        .split('&')
        .filter { it.isNotEmpty() }
        .groupBy(
            keySelector = { it.substringBefore('=') },
            valueTransform = { it.substringAfter('=', missingDelimiterValue = "") },
        )
    return path to queryMap
}
