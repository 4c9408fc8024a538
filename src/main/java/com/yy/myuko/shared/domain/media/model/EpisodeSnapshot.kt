/*
 * Holds one episode's number and its display name.
 */
package com.yy.myuko.shared.domain.media.model

data class EpisodeSnapshot(
    val episodeNum: Int,
    val episodeName: String
)
