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

    private val activePlaybackBindings = AtomicInteger(0)

    @Volatile
    private var caches: AndroidVideoCaches? = null

    private fun createCaches(context: Context): Result<AndroidVideoCaches> {
        val databaseProvider = StandaloneDatabaseProvider(context)
        var prefetchCache: SimpleCache? = null
        return try {
            val prefetch = SimpleCache(
                File(context.cacheDir, "video-prefetch"),
                LeastRecentlyUsedCacheEvictor(67108864L),
                databaseProvider,
            )
            prefetchCache = prefetch
            val playbackCache = SimpleCache(
                File(context.cacheDir, "video-playback"),
                LeastRecentlyUsedCacheEvictor(tierLimits(context).playbackCacheBytes),
                databaseProvider,
            )
            Result.success(AndroidVideoCaches(prefetchCache = prefetch, playbackCache = playbackCache))
        } catch (error: Throwable) {
            // If the playback cache fails to open, release the prefetch cache that was already
            // opened so its directory can be opened again. A release error is attached as
            // suppressed so the first error still surfaces.
            prefetchCache?.let { cache ->
                try {
                    cache.release()
                } catch (releaseError: Throwable) {
                    error.addSuppressed(releaseError)
                }
            }
            // Only Exceptions become a failed Result. Other Throwables are rethrown.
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
            // Re-read under the lock so the limits are computed and logged once.
            cachedTierLimits ?: run {
                // If usable space cannot be read, the policy gets 0.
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
        caches?.let { return it }
        synchronized(this) {
            // Checked again under the lock so two threads never construct the SimpleCache pair.
            caches?.let { return it }
            val cacheResult = createCaches(context.applicationContext)
            cacheResult.exceptionOrNull()?.let { error ->
                log.e(error) {
                    "video cache initialization failed; playback falls back to original upstream"
                }
            }
            // Stored only on success, so a failed attempt is retried on the next get.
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
        // hasActivePlayback stays true until every binding's action has run to decrement the
        // count.
        return PlaybackCacheBinding { activePlaybackBindings.decrementAndGet() }
    }

    /** 存在尚未释放的播放绑定时返回 true。 */
    fun hasActivePlayback(): Boolean = activePlaybackBindings.get() > 0
}
