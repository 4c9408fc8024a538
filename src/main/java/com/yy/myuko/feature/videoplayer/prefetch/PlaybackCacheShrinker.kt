/*
 * Trims the playback media cache on a background thread when the app goes to the background, but
 * only after a foreground transition has been seen. onBackground queues one task on a single
 * daemon thread: it first saves the retention key list to a file, then calls shrinkNow. shrinkNow
 * restores saved keys once per process and skips while a player is bound or playback is current.
 * Otherwise it hands shrinkCache the protected episode keys, a target and a minimum size.
 */
package com.yy.myuko.feature.videoplayer.prefetch

import android.content.Context
import android.os.Process
import com.yy.myuko.core.platform.logger
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

internal object PlaybackCacheShrinker {
    private val log = logger("PlaybackCacheShrinker")
    /**
     * One worker thread runs the queued tasks one at a time, so persisting and shrinking never
     * overlap; lazy creation means no thread exists before the first background call.
     */
    private val executor by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread({
                // setThreadPriority affects the calling thread, so it must run inside the new
                // thread's body.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                runnable.run()
            }, "media3-cache-shrink").apply { isDaemon = true }
        }
    }
    @Volatile private var restored = false
    /**
     * Stays false until onForeground runs, so background calls before then do nothing.
     */
    @Volatile private var sawForeground = false
    /**
     * Null when the latest shrinkNow was not skipped.
     */
    @Volatile private var lastSkipReason: String? = null
    private val shrinkRuns = AtomicInteger()

    @Synchronized
    fun onBackground(context: Context) {
        if (!sawForeground) return
        // The application context is captured so the queued task holds no Activity.
        val appContext = context.applicationContext
        executor.execute {
            // Failures here are dropped without logging, and the shrink still runs.
            runCatching { persistRetention(appContext) }
            runCatching { shrinkNow(appContext) }
                .onFailure { log.e(it) { "media3_cache_shrink failed" } }
        }
    }

    @Synchronized
    fun onForeground() {
        sawForeground = true
    }

    // Writes to a temporary file first so a crash mid-write never leaves a truncated retention list.
    private fun persistRetention(context: Context) {
        // Saved keys from an earlier process reach MediaCacheRetention before its snapshot
        // overwrites the file.
        restoreRetentionOnce(context)
        val target = File(context.filesDir, RETENTION_FILE)
        val tmp = File(context.filesDir, "$RETENTION_FILE$TMP_SUFFIX")
        tmp.writeText(MediaCacheRetention.snapshot().joinToString("\n"))
        // If the rename fails, the temp file is deleted and the previous list stays.
        if (!tmp.renameTo(target)) {
            tmp.delete()
        }
    }

    private fun restoreRetentionOnce(context: Context) {
        if (restored) return
        // Set before reading, so a failed read is not retried.
        restored = true
        // A missing or unreadable file restores an empty list.
        val keys = runCatching { File(context.filesDir, RETENTION_FILE).readLines() }.getOrDefault(emptyList())
        MediaCacheRetention.restore(keys)
    }

    internal fun shrinkNow(context: Context) {
        shrinkRuns.incrementAndGet()
        // shrinkNow can be called directly, so it restores keys itself.
        restoreRetentionOnce(context)
        val skipReason = shrinkSkipReason(
            playerBound = AndroidVideoCacheProvider.hasActivePlayback(),
            media3Playing = PrefetchEngineHint.media3Playing,
        )
        lastSkipReason = skipReason
        skipReason?.let { reason ->
            log.i { "media3_cache_shrink skip reason=$reason" }
            // This non-local return leaves shrinkNow.
            return
        }
        // No provider or no cache ends the run silently.
        val media3Cache = AndroidVideoCacheProvider.get(context)?.playbackCache ?: return
        val result = shrinkCache(
            cache = media3Cache,
            protectedKeys = MediaCacheRetention.protectedEpisodeKeys(),
            targetBytes = TARGET_BYTES,
            minBytes = MIN_BYTES,
            playbackActive = { AndroidVideoCacheProvider.hasActivePlayback() },
        )
        log.i {
            "media3_cache_shrink before=${result.beforeBytes} after=${result.afterBytes} " +
                "removed=${result.removedSpans} aborted=${result.aborted}"
        }
    }

    /**
     * player_bound wins when both flags are true.
     */
    internal fun shrinkSkipReason(playerBound: Boolean, media3Playing: Boolean): String? = when {
        playerBound -> "player_bound"
        media3Playing -> "media3_current"
        else -> null
    }

    private const val RETENTION_FILE = "media3-retention.txt"
    private const val TMP_SUFFIX = ".tmp"

    // 64 MiB and 22 MiB.
    private const val TARGET_BYTES = 64L * 1024 * 1024
    private const val MIN_BYTES = 22L * 1024 * 1024
}
