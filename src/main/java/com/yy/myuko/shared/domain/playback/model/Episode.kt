/*
 * Describes one episode and its playable qualities; the set of cached qualities is private to the
 * class.
 */
package com.yy.myuko.shared.domain.playback.model

data class Episode(
    val episodeNum: Int,
    val episodeName: String,
    val qualities: List<EpisodeQuality>,
    private val cachedQualities: Set<VideoQuality> = emptySet(),
    val isLocalPlayable: Boolean = false,
    val sourceId: String = "",
    val duration: Long = 0L,
)
