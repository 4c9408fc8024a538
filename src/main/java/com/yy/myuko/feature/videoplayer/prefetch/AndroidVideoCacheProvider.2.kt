package com.yy.myuko.feature.videoplayer.prefetch

import android.net.Uri

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory

import com.yy.myuko.core.platform.logger

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@UnstableApi
private fun createCacheReadDataSourceFactory(): DataSource.Factory = DataSource.Factory {
    CacheReadDataSource(FileDataSource())
}

/**
 * Keys without an explicit value are built from the URI, the scope, that scope's registry
 * generation (0 when there is no scope) and the cache generation, and each is noted for collapse
 * tracking. A null from mediaCacheKeyOf throws here.
 */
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
        )!!
        collapseWatch.note(scopedKey, uri)
        scopedKey
    }
}

/**
 * The generation changes every five minutes. For example, 1,000,000 ms gives 3 and 1,200,000 ms
 * gives 4, so keys built in different windows never match.
 */
fun currentMediaCacheGeneration(currentTimeMillis: Long = System.currentTimeMillis()): Long =
    currentTimeMillis / MediaCacheKeyFreshWindowMs

private const val MediaCacheKeyFreshWindowMs = 5 * 60 * 1000L

private val mediaCacheKeyLog = logger("MediaCacheKey")

@UnstableApi
fun createPlaybackCacheDataSourceFactory(
    caches: AndroidVideoCaches,
    upstreamDataSourceFactory: DataSource.Factory,
    cacheGeneration: Long = currentMediaCacheGeneration(),
    cacheScope: () -> MediaCacheScope? = { null },
): DataSource.Factory {
    // Both layers share one key factory, so a URI resolves to the same key in the prefetch and
    // playback caches.
    val cacheKeyFactory = createMediaCacheKeyFactory(cacheGeneration, cacheScope)
    // The playback cache wraps the read-only prefetch cache, which wraps upstream. A miss checks
    // prefetch before the network, and prefetch never gains entries here.
    val prefetchLayer = createReadOnlyPrefetchCacheLayer(caches.prefetchCache, cacheKeyFactory)
        .invoke(upstreamDataSourceFactory)
    val playbackLayer = createPlaybackCacheLayer(caches.playbackCache, cacheKeyFactory)
        .invoke(prefetchLayer)
    // The fallback wraps the whole chain, so a cache exception anywhere retries on the plain
    // upstream.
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
 * Prefetch covers only the first 4 MiB (4,194,304 bytes) from offset 0.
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

/**
 * True when any throwable in the cause chain is a Cache.CacheException.
 */
@UnstableApi
internal fun isCacheFailure(throwable: Throwable): Boolean =
    generateSequence(throwable) { it.cause }.any { it is Cache.CacheException }

@UnstableApi
suspend fun loadVideoCaches(
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    loader: () -> AndroidVideoCaches,
): AndroidVideoCaches = withContext(dispatcher) { loader() }

/**
 * "a?x=1&y=2" vs "a?x=1&y=3#f" gives "query=y". Equal paths and queries give "fragment_only", even
 * for identical URIs.
 */
fun describeUriDifference(firstUri: String, secondUri: String): String {
    val (firstPath, firstQuery) = splitUriQuery(firstUri)
    val (secondPath, secondQuery) = splitUriQuery(secondUri)
    val queryDiff = (firstQuery.keys + secondQuery.keys)
        .filter { firstQuery[it] != secondQuery[it] }
        .sorted()
    return buildList {
        if (firstPath != secondPath) add("path_differs")
        if (queryDiff.isNotEmpty()) add("query=${queryDiff.joinToString(",")}")
    }.joinToString(";").ifEmpty { "fragment_only" }
}

/**
 * Dropping the fragment first keeps a '?' inside it out of the query. Repeated parameters keep
 * their order, and a key without '=' maps to "".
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
