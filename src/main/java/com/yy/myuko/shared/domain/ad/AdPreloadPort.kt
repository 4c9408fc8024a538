package com.yy.myuko.shared.domain.ad

/** Preloads full-screen ads by placement id into the SDK's pool. */
interface AdPreloadPort {
    /** Starts a preload of each id; returns the ids the pool now holds. */
    suspend fun preload(placementIds: Collection<String>): Set<String>

    /** Whether the pooled ad of [placementId] has loaded and can show. */
    fun isReady(placementId: String): Boolean

    /** Drops the pooled ads of these ids. */
    suspend fun drop(placementIds: Collection<String>)
}
