/*
 * FilmUiModel holds the data shown on a film card. It is marked @Immutable for Compose, and its
 * episode status text is derived from other fields.
 */
package com.yy.myuko.shared.presentation.widget.film

import androidx.compose.runtime.Immutable
import com.yy.myuko.shared.domain.video.model.VideoSeries

/**
 * 影片卡片的展示模型。
 */
@Immutable
data class FilmUiModel(
    val id: String,
    val title: String,
    val subTitle: String,
    val coverUrl: String,
    val posterUrl: String,
    val totalEpisodes: Int,
    val currentEpisodes: Int,
    val isFinished: Boolean,
    val playCount: Int,
    val score: Double,
    val tags: String,
    val badgeTag: FilmBadgeTag? = null,
    val updateSchedule: String = "",
    val customText: String = "",
    val series: VideoSeries? = null,
) {
    /**
     * The getter recomputes on every read. It is not a constructor property, so it is left out of
     * equals, hashCode and copy.
     */
    val episodeStatusText: String
        get() = resolveEpisodeStatusText(
            customText = customText,
            updateSchedule = updateSchedule,
            finished = isFinished,
            totalEpisodes = totalEpisodes,
            updatedEpisodes = currentEpisodes,
        )
}
