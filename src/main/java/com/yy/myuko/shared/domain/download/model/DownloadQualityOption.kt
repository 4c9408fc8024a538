/*
 * Ties a video quality to an optional source URL and source format.
 */
package com.yy.myuko.shared.domain.download.model

import com.yy.myuko.shared.domain.playback.model.VideoQuality

data class DownloadQualityOption(
    val quality: VideoQuality,
    val sourceUrl: String?,
    val sourceFormat: String?,
)
