/*
 * Holds one cache key's running prefetch count and deferred eviction flag.
 */
package com.yy.myuko.feature.videoplayer.prefetch

internal data class PrefetchCacheKeyState(
    val activeCount: Int,
    val evictionRequested: Boolean,
)
