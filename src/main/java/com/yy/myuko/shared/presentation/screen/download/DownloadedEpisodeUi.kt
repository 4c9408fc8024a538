/*
 * Holds the display fields for one downloaded episode row, all defaulted so a blank instance can
 * be built. The two texts below are derived again on each read rather than stored.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.runtime.Stable
import com.yy.myuko.core.platform.formatDurationMs
import com.yy.myuko.shared.domain.playback.model.EpisodeWatchStatus

@Stable
data class DownloadedEpisodeUi(
    val partId: Long = 0,
    val videoId: Long = 0,
    val episodeNum: Int = 0,
    val episodeName: String = "",
    val quality: String = "",
    val qualityLabel: String = "",
    val playerCode: String = "",
    val fileSizeText: String = "",
    val watchStatus: EpisodeWatchStatus = EpisodeWatchStatus.Unwatched,
    val coverUrl: String = "",
    val isIncomplete: Boolean = false,
    val incompleteText: String = "",
    val incompleteDurationText: String = "",
) {
    /**
     * Comes from quality and qualityLabel via cachedQualityBadgeText, and a null result becomes an
     * empty string.
     */
    val qualityBadgeText: String
        get() = cachedQualityBadgeText(quality, qualityLabel).orEmpty()

    /**
     * The when has no else branch, so any new EpisodeWatchStatus case must get a label here before
     * this compiles. InProgress shows positionMs formatted as a duration.
     */
    val watchStatusText: String
        get() = when (watchStatus) {
            EpisodeWatchStatus.Unwatched -> "未观看"
            EpisodeWatchStatus.Completed -> "已看完"
            is EpisodeWatchStatus.InProgress -> "观看至 ${formatDurationMs(watchStatus.positionMs)}"
        }
}
