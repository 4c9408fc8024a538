/*
 * Identifies one episode; data-class equality compares all four fields.
 */
package com.yy.myuko.shared.domain.episode.model

data class EpisodeKey(
    val videoId: String,
    val playerCode: String,
    val episodeName: String,
    val episodeNum: Int,
)
