package com.yy.myuko.feature.videoplayer.prefetch

import android.content.Context
import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import com.yy.myuko.feature.videoplayer.orchestrator.EpisodeTag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Upstream of prefetch reads: http(s) through [httpFactory], file and asset URIs as well. */
@UnstableApi
internal fun prefetchUpstreamFactory(context: Context, httpFactory: DataSource.Factory): DataSource.Factory =
    DefaultDataSource.Factory(context, httpFactory)

/**
 * Writes the first bytes of [uri] ([createPrefetchDataSpec]) into [prefetchCache] under the same key
 * playback uses. In [keyOnly] mode only the key is registered, no bytes are fetched. An eviction
 * requested while the prefetch ran removes the resource when it ends.
 */
@UnstableApi
internal suspend fun prefetchIntoCache(
    episodeTag: EpisodeTag,
    uri: Uri,
    prefetchCache: Cache,
    cacheKeyRegistry: PrefetchCacheKeyRegistry,
    upstream: DataSource.Factory,
    keyOnly: Boolean,
    scope: MediaCacheScope?,
) = withContext(Dispatchers.IO) {
    val dataSpec = createPrefetchDataSpec(uri)
    val keyFactory = createMediaCacheKeyFactory(currentMediaCacheGeneration(), { scope })
    val cacheKey = keyFactory.buildCacheKey(dataSpec)
    cacheKeyRegistry.beginPrefetch(episodeTag, cacheKey)
    try {
        if (!keyOnly) {
            val dataSource = CacheDataSource.Factory()
                .setCache(prefetchCache)
                .setCacheKeyFactory(keyFactory)
                .setUpstreamDataSourceFactory(upstream)
                .createDataSourceForDownloading()
            CacheWriter(dataSource, dataSpec, null, null).cache()
        }
    } finally {
        if (cacheKeyRegistry.completePrefetch(episodeTag, cacheKey)) {
            prefetchCache.removeResource(cacheKey)
        }
    }
}
