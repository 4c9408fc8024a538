package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.video.model.VideoSeason
import kotlinx.serialization.Serializable

/**
 * [VideoSeason] 的可序列化快照。
 *
 * 字段 1:1 mapping，round trip 不丢信息。
 */
@Serializable
data class SeasonSnap(
    val videoId: String,
    val label: String,
    val seasonNo: Int? = null,
    val title: String = "",
    val posterUrl: String = "",
    val totalEpisodes: Int = 0,
    val currentEpisodes: Int = 0,
    val isFinished: Boolean = false,
    val isUpdating: Boolean = false,
) {
    /**
     * Copies each field by name. If the snapshot was decoded from data missing optional keys,
     * their defaults carry over, but videoId and label must always be present.
     */
    fun toDomain(): VideoSeason = VideoSeason(
        videoId = videoId,
        label = label,
        seasonNo = seasonNo,
        title = title,
        posterUrl = posterUrl,
        totalEpisodes = totalEpisodes,
        currentEpisodes = currentEpisodes,
        isFinished = isFinished,
        isUpdating = isUpdating,
    )

    companion object {
        fun of(s: VideoSeason): SeasonSnap = SeasonSnap(
            videoId = s.videoId,
            label = s.label,
            seasonNo = s.seasonNo,
            title = s.title,
            posterUrl = s.posterUrl,
            totalEpisodes = s.totalEpisodes,
            currentEpisodes = s.currentEpisodes,
            isFinished = s.isFinished,
            isUpdating = s.isUpdating,
        )
    }
}
