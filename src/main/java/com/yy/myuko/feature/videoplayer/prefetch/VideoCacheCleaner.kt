package com.yy.myuko.feature.videoplayer.prefetch

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.Cache

/** Clears and measures the video caches: the playback and prefetch caches and the kernel's media cache. */
interface VideoCacheCleaner {
    /** Clears the kernel's own media cache; false when that failed. */
    fun clearKernelCache(): Boolean

    suspend fun clearPlayback()

    suspend fun clearPrefetch()

    /** True while a playback holds the caches; clearing then waits. */
    fun hasActivePlayback(): Boolean

    suspend fun playbackSizeBytes(): Long

    suspend fun prefetchSizeBytes(): Long
}

/** Removes every resource of [cache]; a resource that fails is reported to [onError] and the rest go on. */
@UnstableApi
internal fun removeAllCacheResources(cache: Cache, onError: (key: String, error: Throwable) -> Unit) {
    for (key in cache.keys.toList()) {
        try {
            cache.removeResource(key)
        } catch (e: Exception) {
            onError(key, e)
        }
    }
}
