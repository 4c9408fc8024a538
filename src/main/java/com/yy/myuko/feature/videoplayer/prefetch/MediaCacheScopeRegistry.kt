package com.yy.myuko.feature.videoplayer.prefetch

import java.util.concurrent.ConcurrentHashMap

/**
 * Which [MediaCacheScope] a play URL belongs to, and each scope's key generation: bumping a
 * generation makes that scope's later cache keys miss what was cached before.
 */
object MediaCacheScopeRegistry {
    private val scopes = ConcurrentHashMap<String, MediaCacheScope>()
    private val generations = ConcurrentHashMap<String, Int>()

    /** Records [scope] for [url]; a null scope forgets the url. */
    fun mark(url: String, scope: MediaCacheScope?) {
        if (scope == null) scopes.remove(url) else scopes[url] = scope
    }

    fun scopeFor(url: String?): MediaCacheScope? = url?.let { scopes[it] }

    fun generationOf(scope: MediaCacheScope): Int = generations[scope.token] ?: 0

    /** Moves [scope] to its next generation and returns it. */
    fun bumpGeneration(scope: MediaCacheScope): Int = generations.merge(scope.token, 1, Int::plus)!!
}
