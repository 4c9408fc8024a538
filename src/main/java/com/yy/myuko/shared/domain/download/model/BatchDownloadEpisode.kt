/*
 * Pairs an episode number with its display name for batch downloads.
 */
package com.yy.myuko.shared.domain.download.model

data class BatchDownloadEpisode(
    val episodeNum: Int,
    val episodeName: String,
)
