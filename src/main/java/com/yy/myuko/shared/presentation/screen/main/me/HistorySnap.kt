package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import kotlinx.serialization.Serializable

/** 播放记录快照 DTO，与 [PlayHistory] 按字段互相转换；系列经 [SeriesSnap]。 */
@Serializable
internal data class HistorySnap(
    val viewerKey: String,
    val videoId: String,
    val videoTitle: String,
    val coverUrl: String = "",
    val videoStatus: Int? = null,
    val updateSchedule: String = "",
    val customText: String = "",
    val isFinished: Boolean = false,
    val totalEpisodes: Int = 0,
    val currentEpisodes: Int = 0,
    val playerCode: String,
    val episodeNum: Int,
    val episodeName: String,
    val playPositionMs: Long,
    val durationMs: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val lastPlayTime: Long = updatedAt,
    val posterUrl: String = "",
    val series: SeriesSnap? = null,
) {
    fun toDomain(): PlayHistory = PlayHistory(
        viewerKey = viewerKey,
        videoId = videoId,
        videoTitle = videoTitle,
        videoName = videoTitle,
        coverUrl = coverUrl,
        videoStatus = videoStatus,
        updateSchedule = updateSchedule,
        customText = customText,
        isFinished = isFinished,
        totalEpisodes = totalEpisodes,
        currentEpisodes = currentEpisodes,
        playerCode = playerCode,
        episodeNum = episodeNum,
        episodeName = episodeName,
        playPositionMs = playPositionMs,
        durationMs = durationMs,
        createdAt = createdAt,
        updatedAt = updatedAt,
        posterUrl = posterUrl,
        series = series?.toDomain(),
        lastPlayTime = lastPlayTime,
    )

    companion object {
        // Copies each snapshot field from h by name. PlayHistory.videoName is not stored. A null
        // series stays null instead of being wrapped.
        fun of(h: PlayHistory) = HistorySnap(
            viewerKey = h.viewerKey,
            videoId = h.videoId,
            videoTitle = h.videoTitle,
            coverUrl = h.coverUrl,
            videoStatus = h.videoStatus,
            updateSchedule = h.updateSchedule,
            customText = h.customText,
            isFinished = h.isFinished,
            totalEpisodes = h.totalEpisodes,
            currentEpisodes = h.currentEpisodes,
            playerCode = h.playerCode,
            episodeNum = h.episodeNum,
            episodeName = h.episodeName,
            playPositionMs = h.playPositionMs,
            durationMs = h.durationMs,
            createdAt = h.createdAt,
            updatedAt = h.updatedAt,
            lastPlayTime = h.lastPlayTime,
            posterUrl = h.posterUrl,
            series = h.series?.let { SeriesSnap.of(it) },
        )
    }
}
