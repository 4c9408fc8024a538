/*
 * Counts running prefetches per episode tag and cache key, so a cached resource is removed only
 * when no prefetch uses it. beginPrefetch raises the count. evictIfRequested removes an idle key
 * at once, or marks a busy key. completePrefetch lowers the count and returns true when the last
 * prefetch ends on a marked key, leaving removal to the caller. Updates run through
 * ConcurrentHashMap compute calls on immutable maps, and a null result drops the tag. Past 64
 * tags, idle keys of other tags are pruned.
 */
package com.yy.myuko.feature.videoplayer.prefetch

import com.yy.myuko.feature.videoplayer.orchestrator.EpisodeTag
import java.util.concurrent.ConcurrentHashMap

internal class PrefetchCacheKeyRegistry {
    private val cacheKeyStatesByTag = ConcurrentHashMap<EpisodeTag, Map<String, PrefetchCacheKeyState>>()

    fun beginPrefetch(tag: EpisodeTag, cacheKey: String) {
        cacheKeyStatesByTag.compute(tag) { _, states ->
            val currentStates = states.orEmpty()
            val currentState = currentStates[cacheKey]
            // Example: the first begin gives count 1, a second gives 2, and evictionRequested is
            // kept.
            currentStates + (cacheKey to PrefetchCacheKeyState(
                activeCount = currentState?.activeCount?.plus(1) ?: 1,
                evictionRequested = currentState?.evictionRequested ?: false,
            ))
        }
        // The tag just begun is excluded from trimming.
        trimIdleTags(tag)
    }

    fun completePrefetch(tag: EpisodeTag, cacheKey: String): Boolean {
        var shouldEvict = false
        cacheKeyStatesByTag.computeIfPresent(tag) { _, states ->
            val currentState = states[cacheKey] ?: return@computeIfPresent states
            val nextActiveCount = (currentState.activeCount - 1).coerceAtLeast(0)
            // Example: count 1 with a request becomes 0, the key is removed and true is returned.
            // Without a request, the key stays at count 0.
            shouldEvict = nextActiveCount == 0 && currentState.evictionRequested
            states.withCacheState(cacheKey, if (shouldEvict) null else currentState.copy(activeCount = nextActiveCount))
        }
        return shouldEvict
    }

    fun evictIfRequested(tag: EpisodeTag, cacheKey: String, removeResource: () -> Unit) {
        // An unknown tag or key does nothing, and removeResource is not called.
        cacheKeyStatesByTag.computeIfPresent(tag) { _, states ->
            val currentState = states[cacheKey]
            when {
                currentState == null -> states
                // Still in use: defer the eviction until the last prefetch completes.
                currentState.activeCount > 0 -> states.withCacheState(
                    cacheKey,
                    currentState.copy(evictionRequested = true),
                )
                else -> {
                    // removeResource runs inside computeIfPresent, so it must not update
                    // cacheKeyStatesByTag itself.
                    removeResource()
                    states.withCacheState(cacheKey, null)
                }
            }
        }
    }

    private fun trimIdleTags(exceptTag: EpisodeTag) {
        // Example: with 65 tags, the first other tag holding only idle keys is removed, the size
        // drops to 64, and the loop stops.
        if (cacheKeyStatesByTag.size <= MAX_CACHE_KEY_OWNER_TAGS) return
        for (candidate in cacheKeyStatesByTag.keys) {
            if (cacheKeyStatesByTag.size <= MAX_CACHE_KEY_OWNER_TAGS) return
            if (candidate != exceptTag) {
                cacheKeyStatesByTag.computeIfPresent(candidate) { _, states -> states.trimIdleTags() }
            }
        }
    }

    companion object {
        private const val MAX_CACHE_KEY_OWNER_TAGS = 64
    }
}

// Sets or (for a null state) removes one key; an emptied map becomes null so the tag entry is dropped.
private fun Map<String, PrefetchCacheKeyState>?.withCacheState(
    cacheKey: String,
    state: PrefetchCacheKeyState?,
): Map<String, PrefetchCacheKeyState>? {
    // Removing an absent key still yields the map, or null if it is empty.
    val updated = if (state == null) this.orEmpty() - cacheKey else this.orEmpty() + (cacheKey to state)
    return updated.takeIf { it.isNotEmpty() }
}

/**
 * Keeps only keys with a running prefetch; a map of all-idle keys becomes null.
 */
private fun Map<String, PrefetchCacheKeyState>.trimIdleTags(): Map<String, PrefetchCacheKeyState>? =
    filterTo(linkedMapOf()) { it.value.activeCount > 0 }.takeIf { it.isNotEmpty() }
