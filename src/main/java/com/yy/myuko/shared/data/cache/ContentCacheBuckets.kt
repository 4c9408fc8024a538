/*
 * Defines the cache units that ContentCacheManagerImpl measures and clears: a plain directory
 * under a root, handled through CacheClearPolicy; the video prefetch or playback store and the
 * player kernel's cache, both through VideoCacheCleaner; and Coil's image disk cache, walked
 * directly. The manager leaves the buckets flagged isVideo alone while playback is active.
 */
package com.yy.myuko.shared.data.cache

import android.content.Context
import com.yy.myuko.core.io.CacheClearPolicy
import com.yy.myuko.core.io.ClearableCache
import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.feature.videoplayer.prefetch.VideoCacheCleaner
import java.io.File
import okio.Path as OkioPath

/** 一块可清除的缓存：统计大小与清空。 */
interface ContentCacheBucket {
    /** True when the bucket holds media that a running playback uses. */
    val isVideo: Boolean get() = false

    suspend fun sizeBytes(): Long

    suspend fun clear()
}

/** [root] 下 [id] 对应的一级缓存目录。 */
class FileCacheBucket(
    private val id: ClearableCache,
    private val root: SystemPath,
) : ContentCacheBucket {
    override suspend fun sizeBytes(): Long = CacheClearPolicy.sizeBytes(root, id)

    override suspend fun clear() = CacheClearPolicy.clear(root, id)
}

/** 播放或预取的视频缓存，经 [videoCleaner] 统计与清空。 */
class VideoCacheBucket(
    private val videoCleaner: VideoCacheCleaner,
    private val id: ClearableCache,
) : ContentCacheBucket {
    override val isVideo: Boolean get() = true

    /**
     * Only VIDEO_PREFETCH selects the prefetch store; every other id is measured and cleared as
     * playback.
     */
    override suspend fun sizeBytes(): Long =
        if (id == ClearableCache.VIDEO_PREFETCH) videoCleaner.prefetchSizeBytes() else videoCleaner.playbackSizeBytes()

    override suspend fun clear() {
        if (id == ClearableCache.VIDEO_PREFETCH) videoCleaner.clearPrefetch() else videoCleaner.clearPlayback()
    }
}

/** 播放内核自己的媒体缓存：内核只提供清空，大小不计。 */
class KernelCacheBucket(
    @Suppress("unused") private val cacheRoot: SystemPath,
    private val videoCleaner: VideoCacheCleaner,
) : ContentCacheBucket {
    override val isVideo: Boolean get() = true

    /**
     * Reports 0, so the manager's before and after totals, and therefore the freed bytes, leave
     * this cache out.
     */
    override suspend fun sizeBytes(): Long = 0L

    override suspend fun clear() {
        videoCleaner.clearKernelCache()
    }
}

/** Coil 内容图片的磁盘缓存目录 [diskCacheDir]。 */
class CoilImageCacheBucket(
    @Suppress("unused") private val context: Context,
    private val diskCacheDir: OkioPath,
) : ContentCacheBucket {
    private val dir: File get() = File(diskCacheDir.toString())

    /**
     * Sums every regular file at any depth under the directory and skips .tmp files; a missing
     * directory yields 0.
     */
    override suspend fun sizeBytes(): Long =
        dir.walkTopDown().filter { it.isFile && !it.name.endsWith(".tmp") }.sumOf { it.length() }

    override suspend fun clear() {
        // Deletes only the top-level children that do not end in .tmp, each inside its own
        // runCatching so one failure does not stop the rest; a missing directory makes listFiles
        // return null, and nothing happens.
        dir.listFiles()?.forEach { child -> if (!child.name.endsWith(".tmp")) runCatching { child.deleteRecursively() } }
    }
}
