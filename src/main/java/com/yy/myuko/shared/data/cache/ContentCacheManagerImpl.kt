package com.yy.myuko.shared.data.cache

import com.yy.myuko.shared.domain.cache.CacheClearResult
import com.yy.myuko.shared.domain.cache.ContentCacheManager
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [ContentCacheManager] over [buckets]. While [hasActivePlayback] is true the video buckets are left
 * alone and the result says so. A bucket that fails to measure or clear counts as 0 / stays as is.
 */
class ContentCacheManagerImpl(
    private val buckets: List<ContentCacheBucket>,
    private val hasActivePlayback: () -> Boolean,
) : ContentCacheManager {

    override suspend fun calculateSizeBytes(): Long = withContext(Dispatchers.Default) {
        buckets.sumOf { safeSize(it) }
    }

    override suspend fun clearAll(): CacheClearResult = withContext(Dispatchers.Default) {
        val before = buckets.sumOf { safeSize(it) }
        val skipVideo = hasActivePlayback()
        buckets.filter { !(skipVideo && it.isVideo) }.forEach { bucket ->
            try {
                bucket.clear()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
        val after = buckets.sumOf { safeSize(it) }
        CacheClearResult((before - after).coerceAtLeast(0L), after, skipVideo)
    }

    private suspend fun safeSize(bucket: ContentCacheBucket): Long =
        try {
            bucket.sizeBytes()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            0L
        }
}
