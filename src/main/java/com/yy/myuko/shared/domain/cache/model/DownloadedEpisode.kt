/*
 * Pairs a cached episode entry with its watch status.
 */
package com.yy.myuko.shared.domain.cache.model

import com.yy.myuko.shared.domain.playback.model.EpisodeWatchStatus

data class DownloadedEpisode(
    val cache: CachedEpisodeEntry,
    val watchStatus: EpisodeWatchStatus,
)
