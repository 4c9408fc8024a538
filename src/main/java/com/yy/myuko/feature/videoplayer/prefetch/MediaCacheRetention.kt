package com.yy.myuko.feature.videoplayer.prefetch

/**
 * The episode key embedded in a v3 media cache key ("v3:m:<token>:g<group>:<path>"), or null for any
 * non-media or signed-fallback key, or when the token has no `|` separator. It is
 * "<videoId>|<episode>", the first two fields of the token.
 */
fun episodeKeyOfCacheKey(cacheKey: String): String? {
    if (!cacheKey.startsWith("v3:m:")) return null
    val body = cacheKey.substring("v3:m:".length)
    // token is "<enc(videoId)>|<enc(episode)>|<line>|<quality>[|trial]"; the group and normalized
    // path follow it. Percent-encoding prevents separators in ids from merging unrelated episodes.
    val tokenEnd = body.indexOf(':')
    // With no ':' after the prefix, the whole remainder is taken as the token.
    val token = if (tokenEnd < 0) body else body.substring(0, tokenEnd)
    val firstBar = token.indexOf('|')
    if (firstBar < 0) return null
    val secondBar = token.indexOf('|', firstBar + 1)
    // With a single bar, "v|e" is already the episode key.
    if (secondBar < 0) return token
    // For example, "v|e|line|hd" gives "v|e", the same as MediaCacheScope.episodeKey.
    return token.substring(0, secondBar)
}

/**
 * Decides which cached spans are evicted to shrink the cache back under [maxBytes].
 *
 * For every protected episode, the most recently touched spans are kept until at least
 * [protectedBytesPerEpisode] bytes of that episode are kept. All other spans are evicted
 * least-recently-touched first until the total is within [maxBytes]. Returns an empty list when the
 * cache is already within budget.
 */
internal fun planCacheShrink(
    spans: List<CachedSpanInfo>,
    protectedEpisodes: Set<String>,
    maxBytes: Long,
    protectedBytesPerEpisode: Long,
): List<CachedSpanInfo> {
    var total = 0L
    for (span in spans) total += span.length
    // Total is summed over all spans, protected or not.
    if (total <= maxBytes) return emptyList()

    // Keep the MOST RECENT spans of each protected episode up to its per-episode byte allowance.
    val keepHead = HashSet<CachedSpanInfo>()
    // Non-media and fallback keys yield null and never match.
    val protectedSpans = spans.filter { episodeKeyOfCacheKey(it.key) in protectedEpisodes }
    for ((_, episodeSpans) in protectedSpans.groupBy { episodeKeyOfCacheKey(it.key) }) {
        var kept = 0L
        episodeSpans.sortedByDescending { it.lastTouchMs }.forEach {
            // The allowance is checked before adding, so the last kept span may overshoot it. With
            // an allowance of 10, spans of 6 and 6 are both kept (12).
            if (kept < protectedBytesPerEpisode) {
                keepHead.add(it)
                kept += it.length
            }
        }
    }

    val evictions = mutableListOf<CachedSpanInfo>()
    // Least-recently-touched first; evict until back under budget.
    for (span in spans.sortedBy { it.lastTouchMs }) {
        // If every remaining span is protected, the loop ends and the result leaves the cache
        // above maxBytes.
        if (total <= maxBytes) break
        if (span in keepHead) continue
        evictions += span
        total -= span.length
    }
    return evictions
}

/**
 * Derives the protected episode set from a recently-played history (most-recent first): the most
 * recent episode of each of the first [maxVideos] distinct video ids, plus the most recent OTHER
 * episode of the newest entry's video, if the history has one.
 */
fun protectedEpisodeKeysOf(
    recentEpisodes: List<String>,
    maxVideos: Int = 3,
): Set<String> {
    val result = LinkedHashSet<String>()
    val binacks = LinkedHashSet<String>() // distinct video ids protected so far, bounded by maxVideos
    for (episode in recentEpisodes) {
        val video = videoIdOfEpisodeKey(episode)
        if (video in binacks) continue // this video already has its most recent episode protected
        // Repeats of already-protected videos are skipped before this check, so they never trigger
        // the break.
        if (binacks.size >= maxVideos) break // video limit reached
        binacks.add(video)
        result.add(episode)
    }
    // An empty history yields an empty set.
    val newest = recentEpisodes.firstOrNull() ?: return result
    val newestVideo = videoIdOfEpisodeKey(newest)
    // [A|2, B|1, A|1] protects A|2, B|1 and A|1. The result holds at most maxVideos + 1 keys.
    recentEpisodes.drop(1).firstOrNull { videoIdOfEpisodeKey(it) == newestVideo }?.let { result.add(it) }
    return result
}

/** The video id embedded in an episode key ("<videoId>|<episode>"). */
internal fun videoIdOfEpisodeKey(episodeKey: String): String = episodeKey.substringBefore('|')

/**
 * The recently watched episodes (most recent first, at most [MAX_HISTORY]) whose cached bytes a
 * shrink keeps; saved across launches through [snapshot] and [restore].
 */
object MediaCacheRetention {
    private const val MAX_HISTORY = 16
    private val recent = ArrayDeque<String>()

    @Synchronized
    fun noteWatching(scope: MediaCacheScope) {
        val key = scope.episodeKey
        recent.remove(key)
        recent.addFirst(key)
        while (recent.size > MAX_HISTORY) recent.removeLast()
    }

    @Synchronized
    fun snapshot(): List<String> = recent.toList()

    /** Puts saved keys behind the ones noted in this launch. */
    @Synchronized
    fun restore(keys: List<String>) {
        keys.filter { it.isNotBlank() && it !in recent }.forEach { recent.addLast(it) }
        while (recent.size > MAX_HISTORY) recent.removeLast()
    }

    @Synchronized
    fun protectedEpisodeKeys(): Set<String> = protectedEpisodeKeysOf(recent.toList())
}

/**
 * Shrinks [cache] to [targetBytes] by [planCacheShrink], keeping [minBytes] of each protected
 * episode; stops (aborted) as soon as [playbackActive] turns true.
 */
@androidx.media3.common.util.UnstableApi
internal fun shrinkCache(
    cache: androidx.media3.datasource.cache.Cache,
    protectedKeys: Set<String>,
    targetBytes: Long,
    minBytes: Long,
    playbackActive: () -> Boolean,
): CacheShrinkResult {
    val before = cache.cacheSpace
    val spans = cache.keys.toList().flatMap { key ->
        cache.getCachedSpans(key).map { CachedSpanInfo(it.key, it.position, it.length, it.lastTouchTimestamp) to it }
    }
    val byInfo = spans.toMap()
    var removed = 0
    for (info in planCacheShrink(spans.map { it.first }, protectedKeys, targetBytes, minBytes)) {
        if (playbackActive()) return CacheShrinkResult(before, cache.cacheSpace, removed, true)
        byInfo[info]?.let { cache.removeSpan(it) }
        removed++
    }
    return CacheShrinkResult(before, cache.cacheSpace, removed, false)
}
