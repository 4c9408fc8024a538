/*
 * Holds the line and episode the page has picked, and turns them, with a video id, into an
 * EpisodeKey.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.episode.model.EpisodeKey

/** 当前选中的线路与分集。 */
data class EpisodeSelection(
    val playerCode: String,
    val episodeName: String,
    val episodeNum: Int,
) {
    /**
     * Copies the three fields unchanged and adds only the video id, so one selection under two
     * videos gives two keys.
     */
    fun toEpisodeKey(videoId: String): EpisodeKey = EpisodeKey(
        videoId = videoId,
        playerCode = playerCode,
        episodeName = episodeName,
        episodeNum = episodeNum,
    )
}
