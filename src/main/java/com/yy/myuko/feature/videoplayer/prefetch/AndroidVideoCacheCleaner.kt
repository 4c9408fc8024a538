/*
 * Clears and measures the playback and prefetch video caches, and asks the player engine to clear
 * its own cache. Every cache operation first resolves the caches through caches(), which uses the
 * injected provider if one was given and otherwise loads the shared AndroidVideoCacheProvider
 * caches on the dispatcher. When no caches are available, the clear methods return early and the
 * size queries report 0. Resource removal itself runs on the dispatcher via withContext.
 */
package com.yy.myuko.feature.videoplayer.prefetch

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.Cache
import com.yy.myuko.core.platform.logger
import com.garlenex.player.engine.mao.MaoEngine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 视频缓存清理器的 Android 实现。
 *
 * 通过懒加载获取 [AndroidVideoCaches]；若这次启动没能建立视频缓存，
 * 两个 clearX 方法都会退化为空操作。
 */
@OptIn(UnstableApi::class)
internal class AndroidVideoCacheCleaner(
    context: Context,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val cachesProvider: (suspend () -> AndroidVideoCaches?)? = null,
) : VideoCacheCleaner {

    private val appContext = context.applicationContext
    private val log = logger(
        AndroidVideoCacheCleaner::class.simpleName ?: "logger",
    )

    private suspend fun caches(): AndroidVideoCaches? {
        // With no injected provider, the shared caches are loaded on the dispatcher, because the
        // first call may open cache directories and the database. An injected provider is called
        // directly, in the caller's context.
        val provider = cachesProvider
            ?: return loadVideoCaches(dispatcher) {
                AndroidVideoCacheProvider.get(appContext)
            }
        return provider()
    }

    /**
     * 只删除单条缓存资源失败的情况，不能影响其它资源继续清理。
     */
    private fun Cache.removeAllResources(kind: String) {
        // Only the key's length is logged, not the key itself.
        removeAllCacheResources(this) { key, error ->
            log.w(error) {
                "clear $kind video cache: failed to remove one resource (key length=${key.length})"
            }
        }
    }

    /**
     * A successful call returns the engine's own result. Any exception thrown by the engine is
     * logged and reported as false instead of propagating.
     */
    override fun clearKernelCache(): Boolean =
        runCatching { MaoEngine.clearCache() }
            .onFailure { log.w(it) { "clear kernel media cache failed" } }
            .getOrDefault(false)

    override suspend fun clearPlayback() {
        // A missing cache holder or missing playback cache ends the call without doing anything.
        val playback = caches()?.playbackCache ?: return
        withContext(dispatcher) {
            playback.removeAllResources("playback")
        }
    }

    override suspend fun clearPrefetch() {
        val prefetch = caches()?.prefetchCache ?: return
        withContext(dispatcher) {
            prefetch.removeAllResources("prefetch")
        }
    }

    /**
     * This delegates to the shared binding counter, so it reports bindings made anywhere in the
     * process, not only through this cleaner.
     */
    override fun hasActivePlayback(): Boolean =
        AndroidVideoCacheProvider.hasActivePlayback()

    /**
     * cacheSpace is read on the caller's context without switching dispatcher. Both sizes are 0
     * when the caches could not be created.
     */
    override suspend fun playbackSizeBytes(): Long = caches()?.playbackCache?.cacheSpace ?: 0L
    override suspend fun prefetchSizeBytes(): Long = caches()?.prefetchCache?.cacheSpace ?: 0L
}
