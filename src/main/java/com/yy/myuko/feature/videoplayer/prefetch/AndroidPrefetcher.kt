package com.yy.myuko.feature.videoplayer.prefetch

import android.content.Context
import android.net.Uri

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.videoplayer.orchestrator.EpisodeTag
import com.yy.myuko.feature.videoplayer.player.MaoCacheKeep
import kotlin.coroutines.cancellation.CancellationException

/**
 * Android [Prefetcher]: pre-loads an episode's bytes into the prefetch cache
 * provided by [AndroidVideoCacheProvider].
 *
 * [evictAll] is intentionally a no-op here.
 */
@UnstableApi
class AndroidPrefetcher(context: Context) : Prefetcher {

    private val log = logger(AndroidPrefetcher::class.simpleName ?: "logger")

    private val appContext = context.applicationContext

    /**
     * One registry per prefetcher, shared by all its prefetch calls.
     */
    private val cacheKeyRegistry = PrefetchCacheKeyRegistry()

    /**
     * Fetches [url]'s bytes into the prefetch cache, unless the storage tier
     * disables prefetching and key-only mode is off.
     *
     * **Never throws** except to propagate coroutine cancellation: any other exception
     * (bad URL, network failure, HTTP error, storage error) is logged and swallowed here.
     */
    override suspend fun prefetch(episodeTag: EpisodeTag, url: String) {
        try {
            // A missing cache provider throws here, and the catch below turns that into a logged
            // failure.
            val cacheProvider = AndroidVideoCacheProvider.get(appContext)
                ?: error("video prefetch cache is unavailable")

            // Each timeout is 30 seconds. Cross-protocol redirects let an http URL redirect to
            // https and back.
            val upstreamFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.3")
                .setConnectTimeoutMs(30000)
                .setReadTimeoutMs(30000)
                .setAllowCrossProtocolRedirects(true)

            val limits = AndroidVideoCacheProvider.tierLimits(appContext)
            // In key-only mode the low-space tier does not block the prefetch.
            val keyOnly = PrefetchEngineHint.keyOnly()

            // The prefetch is skipped only when both checks agree. In key-only mode it goes ahead
            // even when the tier disables prefetching.
            if (!keyOnly && !limits.prefetchEnabled) {
                log.i {
                    "prefetch skip tag=${episodeTag} reason=low_space " +
                        "tier=${limits.tier.label}"
                }
                return
            }
            log.i {
                "prefetch start tag=${episodeTag} keyOnly=$keyOnly"
            }
            MaoCacheKeep.attach(appContext)
            MaoCacheKeep.noteNext(
                scope = MediaCacheScopeRegistry.scopeFor(url),
                url = url,
                posMs = 0L,
            )
            val uri = Uri.parse(url)
            // Uses the same scope that was passed to noteNext above, because both are derived from
            // the same url.
            prefetchIntoCache(
                episodeTag = episodeTag,
                uri = uri,
                prefetchCache = cacheProvider.prefetchCache,
                cacheKeyRegistry = cacheKeyRegistry,
                upstream = prefetchUpstreamFactory(appContext, upstreamFactory),
                keyOnly = keyOnly,
                scope = MediaCacheScopeRegistry.scopeFor(url),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Only the host and path of the url are logged.
            log.w(t) {
                "prefetch failed: tag=${episodeTag} url=${urlHostAndPathForLog(url)}"
            }
            // Swallow: prefetch is strictly best-effort, never allowed to throw out of here.
        }
    }

    /**
     * No-op.
     */
    override fun evictAll() {
    }

    companion object
}
