/*
 * Reports which episodes a batch start accepted, and which it rejected with a reason.
 */
package com.yy.myuko.shared.domain.download.model

import com.yy.myuko.shared.domain.playback.model.VideoQuality

/**
 * Each accepted episode may have a quality; the map is empty by default.
 */
data class BatchDownloadStartResult(
    val batchId: String?,
    val acceptedEpisodes: List<Int>,
    val rejectedEpisodes: Map<Int, BatchEpisodeReason>,
    val remaining: Int,
    val usedLegacyFallback: Boolean,
    val acceptedEpisodeQualities: Map<Int, VideoQuality> = emptyMap()
)
