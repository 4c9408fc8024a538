/*
 * Groups one video's player, quality and episode list with a submission kind into one batch
 * request.
 */
package com.yy.myuko.shared.domain.download.model

import com.yy.myuko.shared.domain.playback.model.VideoQuality

data class BatchDownloadRequest(
    val videoId: Long,
    val playerCode: String,
    val playerName: String,
    val quality: VideoQuality,
    val episodes: List<BatchDownloadEpisode>,
    val submissionKind: DownloadSubmissionKind,
)
