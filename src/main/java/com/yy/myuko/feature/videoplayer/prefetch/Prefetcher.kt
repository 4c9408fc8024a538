package com.yy.myuko.feature.videoplayer.prefetch

import com.yy.myuko.feature.videoplayer.orchestrator.EpisodeTag

/** Loads the start of an episode's media ahead of playback. */
interface Prefetcher {
    /** Best effort: never throws. */
    suspend fun prefetch(episodeTag: EpisodeTag, url: String)

    fun evictAll()
}
