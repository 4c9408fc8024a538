package com.yy.myuko.feature.videoplayer.prefetch

/**
 * What the player tells prefetch and cache shrinking about the engine in use: while Media3 plays
 * it reads the playback cache, so the cache is not shrunk, and prefetch only warms cache keys.
 */
object PrefetchEngineHint {
    @Volatile
    var media3Playing: Boolean = false
        private set

    fun noteActiveEngine(media3: Boolean) {
        media3Playing = media3
    }

    /** Prefetch registers cache keys only, without bytes, while Media3 plays. */
    fun keyOnly(): Boolean = media3Playing
}
