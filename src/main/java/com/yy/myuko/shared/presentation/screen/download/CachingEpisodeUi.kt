/*
 * Holds the display state of one episode being cached for download, with two values derived from
 * its own fields each time they are read.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.runtime.Stable

@Stable
data class CachingEpisodeUi(
    val partId: Long = 0,
    val videoId: String = "",
    val episodeNum: Int = 0,
    val episodeName: String = "",
    val quality: String = "",
    val qualityLabel: String = "",
    val playerCode: String = "",
    val coverUrl: String = "",
    val videoName: String = "",
    val progress: Float = 0f,
    val fileSizeText: String = "",
    val downloadSpeedText: String = "",
    val interaction: CachingEpisodeInteraction = CachingEpisodeInteraction.PAUSE,
    val statusText: String = "",
    val isTransferring: Boolean = false,
    val isOfflinePaused: Boolean = false,
) {
    /**
     * Not stored, so a copy with a changed quality or qualityLabel yields a fresh badge; the
     * result may be null.
     */
    val qualityBadgeText: String?
        get() = cachedQualityBadgeText(quality, qualityLabel)

    /**
     * Failure is inferred only from the interaction being RETRY.
     */
    val isFailure: Boolean
        get() = interaction == CachingEpisodeInteraction.RETRY
}
