/*
 * Converts a video series to and from a serializable form, copying fields one to one and mapping
 * each season through SeasonSnap in both directions.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import com.yy.myuko.shared.domain.video.model.VideoSeries
import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of a [VideoSeries].
 */
@Serializable
data class SeriesSnap(
    val seriesId: String,
    val name: String,
    val seasons: List<SeasonSnap>,
    val favoriteIds: List<String> = emptyList(),
) {
    /**
     * Seasons keep their order, and favoriteIds falls back to empty when a decoded snapshot lacks
     * it.
     */
    fun toDomain(): VideoSeries = VideoSeries(
        seriesId = seriesId,
        name = name,
        seasons = seasons.map { it.toDomain() },
        favoriteIds = favoriteIds,
    )

    companion object {
        fun of(s: VideoSeries): SeriesSnap = SeriesSnap(
            seriesId = s.seriesId,
            name = s.name,
            seasons = s.seasons.map(SeasonSnap::of),
            favoriteIds = s.favoriteIds,
        )
    }
}
